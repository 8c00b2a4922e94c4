/*
 * Exposes a notifications flag stored through Prefs, read and written on each access.
 */
package ca.telvovik.leTricheur

import com.pixplicity.easyprefs.library.Prefs

object AppSettings {

    var notificationsEnabled: Boolean
        get() {
            // Unset key reads as true.
            return Prefs.getBoolean(notificationsEnabledKey, true)
        }
        set(value) {
            Prefs.putBoolean(notificationsEnabledKey, value)
        }
    private var notificationsEnabledKey = "notifenabledkey"

}
