/*
 * Tests the home and connection screens of MainActivity. It covers the help and settings dialogs
 * opened from the toolbar, the notification setting, the microphone permission request, the
 * no-connection and desync dialogs driven by network changes, and back navigation. Views are
 * searched across every shown window, so views inside dialogs are found as well as the activity's
 * own. Analytics hits and vibration time are read from their shadows. The stub server is stopped
 * after each test, since one test starts it.
 */
package ca.telvovik.leTricheur

import android.Manifest.permission
import android.os.Vibrator
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.view.WindowManagerGlobal
import ca.telvovik.leTricheur.dialog.DesyncDialog
import ca.telvovik.leTricheur.dialog.HelpDialog
import ca.telvovik.leTricheur.dialog.NoConnectionDialog
import ca.telvovik.leTricheur.dialog.SettingsDialog
import ca.telvovik.leTricheur.screen.AccueilScreen
import ca.telvovik.leTricheur.screen.ConnectionScreen
import ca.telvovik.leTricheur.screen.GameScreen
import com.google.android.gms.analytics.GoogleAnalytics
import com.intrasonics.Decoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @After fun stopServer() { Server.stop() }

    private val app = RuntimeEnvironment.getApplication()

    private fun <T : View> find(id: Int): T =
        WindowManagerGlobal.getInstance().windowViews.asReversed().filter { it.isShown }.firstNotNullOf { it.findViewById<T>(id) }

    private fun tap(id: Int) { find<View>(id).performClick(); idle() }

    /** Home, then play now: the connection screen. */
    private fun connection() = launch().also { idle(1000); tap(R.id.playNowButton) }

    /**
     * Activity-level dialogs are tagged "dialog" in the activity's fragment manager, while screen
     * dialogs carry that tag in the current screen's child fragment manager.
     */
    private fun MainActivity.dialog() = supportFragmentManager.findFragmentByTag("dialog")

    private fun MainActivity.screenDialog() = getCurrentFragment()!!.childFragmentManager.findFragmentByTag("dialog")

    /**
     * The event label ("&el") of the last hit sent by the last analytics tracker.
     */
    private fun MainActivity.lastLabel() = GoogleAnalytics.getInstance(this).trackers.last().hits.last()["&el"]

    /** How long the phone vibrated since the last call. */
    private fun vibrated() = shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds.also { ShadowVibrator.reset() }

    @Test
    fun helpOpensFromToolbarAndClosesWithItsIcon() {
        val activity = connection()
        tap(R.id.action_help)
        assertTrue(activity.dialog() is HelpDialog)
        assertEquals("aide", activity.lastLabel())
        tap(R.id.close)
        assertNull(activity.dialog())
    }

    @Test
    fun settingsSwitchAndLabelToggleNotificationsWhichSurviveARestart() {
        val activity = connection()
        tap(R.id.action_settings)
        assertTrue(activity.dialog() is SettingsDialog)
        assertEquals("parametres", activity.lastLabel())
        // The switch and its label each toggle the setting. The last label tap turns it off again,
        // so after a fresh launch the switch shows off.
        assertTrue(find<SwitchCompat>(R.id.notifSwitch).isChecked)
        tap(R.id.notifSwitch)
        assertFalse(AppSettings.notificationsEnabled)
        tap(R.id.notifLabel)
        assertTrue(AppSettings.notificationsEnabled)
        tap(R.id.notifLabel)
        tap(R.id.close)
        connection()
        tap(R.id.action_settings)
        assertFalse(find<SwitchCompat>(R.id.notifSwitch).isChecked)
    }

    @Test
    fun playNowAsksForTheMicrophone() {
        val activity = launch().also { idle(1000) }
        // With the permission denied, play now requests it and stays home. Once it is granted,
        // play now opens the connection screen and shows the toolbar.
        shadowOf(app).denyPermissions(permission.RECORD_AUDIO)
        tap(R.id.playNowButton)
        assertEquals(permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertTrue(activity.getCurrentFragment() is AccueilScreen)
        shadowOf(app).grantPermissions(permission.RECORD_AUDIO)
        tap(R.id.playNowButton)
        assertTrue(activity.getCurrentFragment() is ConnectionScreen)
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals("jouer maintenant", activity.lastLabel())
    }

    @Test
    fun offlineConnectionShowsNoConnectionDialogWhoseButtonReturnsAfter15s() {
        // The network is off before launch and no broadcast is sent, so the connection screen must
        // find the offline state itself. The dialog comes with a 500 ms vibration.
        network(false, broadcast = false)
        val activity = connection()
        assertTrue(activity.screenDialog() is NoConnectionDialog)
        assertEquals(500L, vibrated())
        assertEquals(View.GONE, find<View>(R.id.loadingProgress).visibility)
        // Tapping sync hides the button behind a progress bar for 15 s: it is still hidden at 14 s
        // and shown again at 15 s.
        tap(R.id.syncBtn)
        assertEquals(View.GONE, find<View>(R.id.syncBtn).visibility)
        assertEquals(View.VISIBLE, find<View>(R.id.progress).visibility)
        idle(14000)
        assertEquals(View.GONE, find<View>(R.id.syncBtn).visibility)
        idle(1000)
        assertEquals(View.VISIBLE, find<View>(R.id.syncBtn).visibility)
        assertEquals(View.GONE, find<View>(R.id.progress).visibility)
        network(true)
        // Turning the network on with a broadcast closes the dialog and shows the loading progress
        // again.
        assertNull(activity.screenDialog())
        assertEquals(View.VISIBLE, find<View>(R.id.loadingProgress).visibility)
    }

    @Test
    fun connectivityBroadcastsReachConnectionAndGameScreens() {
        Server.start()
        val activity = connection()
        network(true)
        assertNull(activity.screenDialog())
        assertEquals(0L, vibrated())
        network(false)
        // Two off broadcasts in a row give one dialog and 500 ms of vibration in all.
        network(false)
        assertTrue(activity.screenDialog() is NoConnectionDialog)
        assertEquals(500L, vibrated())
        network(true)
        assertNull(activity.screenDialog())
        assertEquals(500L, vibrated())
        // Hearing the show moves on to the game screen, where losing the network shows the desync
        // dialog instead.
        Decoder.getInstance().hear(150001)
        repeat(100) { if (activity.getCurrentFragment() !is GameScreen) idle(100) }
        assertTrue(activity.getCurrentFragment() is GameScreen)
        network(false)
        assertTrue(activity.screenDialog() is DesyncDialog)
        assertEquals(500L, vibrated())
    }

    @Test
    fun backOnConnectionGoesHomeAndOnHomeClosesTheApp() {
        val activity = connection()
        activity.onBackPressed()
        // Gives the return home time to finish. Back on the home screen then finishes the
        // activity.
        idle(1500)
        assertTrue(activity.getCurrentFragment() is AccueilScreen)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
