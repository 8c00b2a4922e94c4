/*
 * Handles each intent it is given on the IntentService worker thread, reading its extras and
 * asking GoogleCloudMessaging for the intent's message type.
 */
package ca.dorbevan.wepush

import android.app.IntentService
import android.content.Intent

import com.google.android.gms.gcm.GoogleCloudMessaging

class GcmIntentService : IntentService("GcmIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        intent?.extras
        val gcm = GoogleCloudMessaging.getInstance(this)
        val messageType = gcm?.getMessageType(intent)
        // The message type is checked, but no handling follows
        messageType.equals("gcm")
    }
}
