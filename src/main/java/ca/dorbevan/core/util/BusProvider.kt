/*
 * A singleton subclass of EventBus, so the object itself is the shared bus.
 */
package ca.dorbevan.core.util

import de.greenrobot.event.EventBus

object BusProvider : EventBus() {

}
