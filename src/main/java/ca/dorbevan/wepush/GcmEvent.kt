/*
 * Holds the possibly null Bundle of extras from a message.
 */
package ca.dorbevan.wepush

import android.os.Bundle

data class GcmEvent(val extras: Bundle?) {

}
