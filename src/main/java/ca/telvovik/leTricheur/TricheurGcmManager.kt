package ca.telvovik.leTricheur

import ca.dorbevan.wepush.GcmManager

/**
 * The app's push set-up: the message's extras carry "title" and "message", and a notification
 * opens MainActivity.
 */
object TricheurGcmManager : GcmManager() {
    override val titleKey = "title"
    override val messageKey = "message"
    override val defaultTitle = "Le Tricheur"
    override val iconColor = 0xFF1565C0L
    override val iconDrawable = R.drawable.ic_notification
    override val activityClass: Class<*> = MainActivity::class.java
}
