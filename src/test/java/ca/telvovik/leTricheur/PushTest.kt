/*
 * Checks the app's push handling end to end: the GCM token is registered with the stub show
 * server, and GCM broadcasts become notifications. The server is started once for the class.
 */
package ca.telvovik.leTricheur

import android.app.Notification
import android.app.NotificationManager
import com.pixplicity.easyprefs.library.Prefs
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    companion object {
        @BeforeClass @JvmStatic fun startServer() = Server.start()
        @AfterClass @JvmStatic fun stopServer() { Server.stop() }
    }

    private fun awaitRegistration(token: String) {
        // Returns as soon as the server has recorded an android registration with the token,
        // polling at most 50 rounds of 100 ms. It fails if the server never started (its port held
        // elsewhere) or if the token never appears.
        repeat(50) { if (checkNotNull(Server.server) { "server port held elsewhere" }.registrations().any { it.toList() == listOf("android", token) }) return; idle(100) }
        throw AssertionError("$token not registered")
    }

    @Test
    fun startRegistersTokenWithServerAndReusesStoredOne() {
        launch()
        val token = Prefs.getString(TricheurGcmManager.GCM_REGISTRATION_ID, "")
        assertTrue(token, token.startsWith("iid-"))
        awaitRegistration(token)
        // A token already stored in Prefs must be the one registered on the next launch.
        Prefs.putString(TricheurGcmManager.GCM_REGISTRATION_ID, "kept-token")
        launch()
        awaitRegistration("kept-token")
    }

    @Test
    fun broadcastMessageNotifiesWithDefaultTitleUnlessTurnedOff() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        fun notified(title: String?, message: String?): Notification? {
            // Cancels earlier notifications so that singleOrNull sees only the one from this push.
            manager.cancelAll()
            push(title, message)
            return shadowOf(manager).allNotifications.singleOrNull()
        }
        val n = notified("Ce soir", "Le quiz commence")!!
        assertEquals("Ce soir", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Le quiz commence", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // With no title the app's default title is used. With notifications turned off, no
        // notification is posted at all.
        assertEquals("Le Tricheur", notified(null, "m")!!.extras.getString(Notification.EXTRA_TITLE))
        AppSettings.notificationsEnabled = false
        assertEquals(null, notified("t", "m"))
    }
}
