/*
 * Receives Google Cloud Messaging intents on the IntentService worker thread and turns plain data
 * messages into a notification through TricheurGcmManager, passing along the intent's extras
 * bundle.
 */
package ca.telvovik.leTricheur.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import ca.telvovik.leTricheur.AppSettings
import ca.telvovik.leTricheur.TricheurGcmManager
import com.google.android.gms.gcm.GoogleCloudMessaging
import com.pixplicity.easyprefs.library.Prefs

public class GcmIntentService : IntentService("TricheurGcmService") {

    protected override fun onHandleIntent(intent: Intent?) {
        val bundle = intent?.getExtras()
        // Prefs is set up again on every intent, before AppSettings is consulted below.
        Prefs.Builder().setContext(this).setMode(Context.MODE_PRIVATE).setPrefsName(packageName).setUseDefaultSharedPreference(true).build()
        val gcm = GoogleCloudMessaging.getInstance(this)
        val messageType = gcm?.getMessageType(intent)

        // A null intent or any other message type fails this check, so nothing is shown.
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) && AppSettings.notificationsEnabled) {
            TricheurGcmManager.triggerNotification(getApplicationContext(), bundle)
        }
    }
}
