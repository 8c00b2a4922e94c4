/*
 * Turns each connectivity broadcast into a ConnectionUpdateEvent posted on the event bus. The
 * state comes from the context when the broadcast arrives, not from the intent.
 */
package ca.telvovik.leTricheur.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ca.dorbevan.core.extension.isConnected
import ca.dorbevan.core.extension.postEvent

class ConnectionChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        postEvent(ConnectionUpdateEvent(context.isConnected()))
    }

    data class ConnectionUpdateEvent(val isConnected: Boolean)
}
