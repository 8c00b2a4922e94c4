package ca.telvovik.leTricheur

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import ca.telvovik.leTricheur.service.GcmIntentService
import com.pixplicity.easyprefs.library.Prefs
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        repeat(50) { if (checkNotNull(Server.server) { "server port held elsewhere" }.registrations().any { it.toList() == listOf("android", token) }) return; idle(100) }
        throw AssertionError("$token not registered")
    }

    @Test
    fun startRegistersTokenWithServerAndReusesStoredOne() {
        launch()
        val token = Prefs.getString(TricheurGcmManager.GCM_REGISTRATION_ID, "")
        assertTrue(token, token.startsWith("iid-"))
        awaitRegistration(token)
        Prefs.putString(TricheurGcmManager.GCM_REGISTRATION_ID, "kept-token")
        launch()
        awaitRegistration("kept-token")
    }

    @Test
    fun messageNotifiesWithDefaultTitleUnlessTurnedOff() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(manager)
        val service = Robolectric.buildService(GcmIntentService::class.java).create().get()
        val handle = GcmIntentService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java).apply { isAccessible = true }
        fun push(vararg extras: Pair<String, String>): Notification? {
            manager.cancelAll()
            handle.invoke(service, Intent(app, GcmIntentService::class.java).apply { extras.forEach { putExtra(it.first, it.second) } })
            return nm.allNotifications.singleOrNull()
        }
        val n = push("title" to "Ce soir", "message" to "Le quiz commence")!!
        assertEquals("Ce soir", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Le quiz commence", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        assertEquals("Le Tricheur", push("message" to "m")!!.extras.getString(Notification.EXTRA_TITLE))
        AppSettings.notificationsEnabled = false
        assertEquals(null, push("title" to "t", "message" to "m"))
    }
}
