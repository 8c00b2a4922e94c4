/*
 * Checks GcmManager through TestGcm, a subclass that fixes its extras keys, default title, icon,
 * colour and target activity. The first test sets up Prefs and Kovenant before calling register.
 * It registers twice and expects the same id both times, reported first as new and then as already
 * stored, and expects that id saved in Prefs under GCM_REGISTRATION_ID. The second test passes
 * extras bundles to triggerNotification and reads the posted notifications back from the shadow
 * NotificationManager.
 */
package ca.dorbevan.wepush

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import ca.telvovik.leTricheur.idle
import com.pixplicity.easyprefs.library.Prefs
import nl.komponents.kovenant.android.startKovenant
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The extras names "t" and "m" are what triggerNotification reads for title and text, and "Def" is
 * the title expected when "t" is absent.
 */
object TestGcm : GcmManager() {
    override val titleKey = "t"
    override val messageKey = "m"
    override val defaultTitle = "Def"
    override val iconColor = 0xFF2196F3L
    override val iconDrawable = android.R.drawable.ic_dialog_info
    override val activityClass: Class<*> = Activity::class.java
}

@RunWith(RobolectricTestRunner::class)
class GcmManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun registersOnceThenReusesTheStoredId() {
        Prefs.Builder().setContext(app).setMode(Context.MODE_PRIVATE).setPrefsName(app.packageName).setUseDefaultSharedPreference(true).build()
        startKovenant()
        val calls = ArrayList<Triple<String?, Boolean, Exception?>>()
        TestGcm.register(app, "proj") { id, already, e -> calls += Triple(id, already, e) }
        // Waits until the first callback has come, for at most 30 rounds of idle(100); each round
        // sleeps briefly and moves the main looper on.
        for (i in 1..30) if (calls.isEmpty()) idle(100)
        TestGcm.register(app, "proj") { id, already, e -> calls += Triple(id, already, e) }
        for (i in 1..30) if (calls.size < 2) idle(100)
        val id = calls[0].first!!
        // The second register must not fetch a new id: it reports the stored one with the already
        // flag true.
        assertEquals(listOf(Triple(id, false, null), Triple(id, true, null)), calls)
        assertEquals(id, Prefs.getString(TestGcm.GCM_REGISTRATION_ID, null))
    }

    @Test
    fun pushExtrasBecomeANotificationOpeningTheActivity() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        TestGcm.triggerNotification(app, null)
        assertEquals(0, nm.allNotifications.size)
        TestGcm.triggerNotification(app, Bundle().apply { putString("m", "Hello") })
        var n = nm.allNotifications.single()
        assertEquals("Def", n.extras.getString(Notification.EXTRA_TITLE)); assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT))
        // The Long colour given by iconColor must reach the notification as the same value
        // converted to Int.
        assertEquals(0xFF2196F3.toInt(), n.color)
        shadowOf(n.contentIntent).run { assertTrue(isActivity); assertEquals(Activity::class.java.name, savedIntent.component!!.className) }
        // A bundle holding only "t" leaves a single notification, with that title and no text.
        TestGcm.triggerNotification(app, Bundle().apply { putString("t", "T") })
        n = nm.allNotifications.single()
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE)); assertNull(n.extras.getCharSequence(Notification.EXTRA_TEXT))
    }
}
