/*
 * Registers the device with Google Cloud Messaging and posts status-bar notifications built from
 * message extras. A subclass supplies the bundle keys, the fallback title, the colour, the icon
 * and the activity to open. register runs on a background task. It reuses a token cached in Prefs
 * or fetches and stores a new one, then reports back on the UI thread. triggerNotification reads
 * the title and message from a Bundle and hands them to eventNotification, which picks a
 * PendingIntent and posts the notification.
 */
package ca.dorbevan.wepush

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.NotificationCompat

import ca.dorbevan.core.extension.i
import ca.dorbevan.wepush.deeplink.DeepLink

import com.google.android.gms.gcm.GoogleCloudMessaging
import com.google.android.gms.iid.InstanceID
import com.pixplicity.easyprefs.library.Prefs

import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

abstract class GcmManager {

    // Public properties
    abstract val titleKey: String
    abstract val messageKey: String
    abstract val defaultTitle: String
    abstract val iconColor: Long
    abstract val iconDrawable: Int
    abstract val activityClass : Class<*>

    // Registration state
    val GCM_REGISTRATION_ID = "gcmid_key"
    var googleProjectId: String? = null
    var gcmRegistrationId: String? = null
    var gcm: GoogleCloudMessaging? = null

    fun register(
        context: Context,
        googleProjectId: String,
        func: (gcmId: String?, alreadyRegistered: Boolean, exception: Exception?) -> Unit
    ) {
        task {
            gcmRegistrationId = Prefs.getString(GCM_REGISTRATION_ID, "")
            // A missing or empty stored id sends control to the fetch branch.
            if (!gcmRegistrationId.isNullOrEmpty()) {
                // The branch value becomes the task result, and true means the cached id was
                // reused.
                true
            } else {
                if (gcm == null)
                    gcm = GoogleCloudMessaging.getInstance(context)
                // This runs inside task, off the UI thread.
                gcmRegistrationId = InstanceID.getInstance(context)
                    .getToken(googleProjectId, GoogleCloudMessaging.INSTANCE_ID_SCOPE)
                Prefs.putString(GCM_REGISTRATION_ID, gcmRegistrationId);
                false
            }
        } successUi {
            // Here it is the task's Boolean, so func gets the id and whether it came from Prefs.
            func(gcmRegistrationId, it, null)
        } failUi {
            // Any exception from the task, such as a failed getToken, arrives here with a null id.
            func(null, false, it)
        }
    }

    fun triggerNotification(context: Context, extras: Bundle?) {
        if (extras != null) {
            // A missing title falls back to defaultTitle, but the message may stay null.
            val t = extras.getString(titleKey) ?: defaultTitle
            val m = extras.getString(messageKey)

            // No DeepLink is passed, so this path always opens activityClass.
            eventNotification(context, t, m, null)
        }
    }

    private fun eventNotification(context: Context, eventTitle: String, eventMessage: String?, link: DeepLink?) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val pIntent = link?.let {
            // The type "int" broadcasts an action scoped to the package, and any other type opens
            // the URI with ACTION_VIEW.
            when(link.linkType!!) {
                "int" -> {
                    val intent = Intent(context.packageName + ".ACTION_DEEP_LINK")
                    intent.setData(Uri.parse(it.linkValue))
                    PendingIntent.getBroadcast(context, 23, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                }
                else -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    i("Uri.parse: ${Uri.parse(link.linkValue)}")
                    intent.setData(Uri.parse(it.linkValue))
                    // Request codes 24 and 25 keep the two activity PendingIntents apart.
                    // FLAG_UPDATE_CURRENT refreshes an existing one that has the same code.
                    PendingIntent.getActivity(context, 24, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                }
            }
        } ?: PendingIntent.getActivity(context, 25, Intent(context, activityClass), PendingIntent.FLAG_UPDATE_CURRENT)
        val notifBarBuilder = NotificationCompat.Builder(context.applicationContext)
                .setColor(iconColor.toInt())
                .setTicker(eventMessage)
                .setContentTitle(eventTitle)
                .setContentText(eventMessage)
                .setContentIntent(pIntent)
                .setAutoCancel(true)

        notifBarBuilder.setSmallIcon(iconDrawable)

        val notif = notifBarBuilder.build()
        // DEFAULT_ALL adds the default sound, vibration and lights.
        notif.defaults = Notification.DEFAULT_ALL
        // The fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0, notif)
    }

}
