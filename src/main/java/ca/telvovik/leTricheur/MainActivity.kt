/*
 * Runs the game's single activity. onCreate sets up preferences, DataStore, SyncManager,
 * GameManager and push registration, and onDestroy stops them again. ShowDetectedEvent drives the
 * main flow: it loads show data when needed, hands it to SyncManager and opens GameScreen.
 * TrackEventEvent is turned into analytics hits. The restart flag links restartGame to the next
 * detected show, and the menu opens the help and settings dialogs.
 */
package ca.telvovik.leTricheur

import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.support.v4.app.DialogFragment
import android.view.Menu
import android.view.MenuItem
import ca.dorbevan.core.BaseActivity
import ca.dorbevan.core.extension.e
import ca.dorbevan.core.extension.postEvent
import ca.dorbevan.core.extension.registerForEvents
import ca.dorbevan.core.extension.showDialog
import ca.dorbevan.core.extension.unregisterForEvents
import ca.telvovik.leTricheur.data.DataStore
import ca.telvovik.leTricheur.data.GameManager
import ca.telvovik.leTricheur.dialog.ErrorCard
import ca.telvovik.leTricheur.dialog.HelpDialog
import ca.telvovik.leTricheur.dialog.SettingsDialog
import ca.telvovik.leTricheur.event.TrackEventEvent
import ca.telvovik.leTricheur.screen.ConnectionScreen
import ca.telvovik.leTricheur.screen.GameScreen
import ca.telvovik.leTricheur.screen.LoadingScreen
import ca.telvovik.leTricheur.sync.ShowDetectedEvent
import ca.telvovik.leTricheur.sync.SyncManager
import com.google.android.gms.analytics.HitBuilders
import com.pixplicity.easyprefs.library.Prefs
import com.tbruyelle.rxpermissions.RxPermissions
import rx.android.schedulers.AndroidSchedulers

class MainActivity : BaseActivity() {

    /**
     * Set by restartGame, read by ConnectionScreen when it starts listening, cleared once the show
     * is heard again.
     */
    var restart = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Prefs is configured before super.onCreate, so it is ready for everything after it in
        // onCreate.
        Prefs.Builder().setContext(this).setMode(Context.MODE_PRIVATE).setPrefsName(packageName).setUseDefaultSharedPreference(true).build()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // DataStore.init sets the lateinit API and credentials, so it must run before the push
        // callback below calls registerPushNotification and before any show is loaded.
        DataStore.init(this)
        SyncManager.setup(applicationContext, resources.openRawResource(R.raw.decoder_token))
        GameManager.start()
        registerForEvents()
        // The callback gets either an id or an exception; both failure paths only log, so the game
        // runs without push.
        TricheurGcmManager.register(this, getString(R.string.gcm_project_id)) { gcmId, _, exception ->
            if (gcmId != null) {
                DataStore.registerPushNotification(gcmId).subscribe({}, { e("push registration failed", it) })
            } else {
                e("push registration failed", exception)
            }
        }
        // Only on a fresh start; after recreation the fragment manager restores the screen that
        // was showing.
        if (savedInstanceState == null) {
            showScreen(LoadingScreen::class.java, backstack = false)
        }
    }

    override fun onDestroy() {
        // Events are unregistered first, so no handler runs while GameManager and SyncManager shut
        // down.
        unregisterForEvents()
        GameManager.stop()
        SyncManager.close()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_help -> {
                postEvent(TrackEventEvent.HELP)
                showDialog(HelpDialog())
            }
            R.id.action_settings -> {
                postEvent(TrackEventEvent.SETTING)
                showDialog(SettingsDialog())
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Help and settings are consumed here; any other id goes to the base class.
        return true
    }

    /**
     * A new show is fetched, registered with SyncManager and played; a show heard again while the
     * game is not on screen (after a restart) resumes with the data already fetched.
     */
    fun onEvent(event: ShowDetectedEvent) {
        restart = false
        val data = DataStore.showData
        // A new show, or no data fetched yet, means a fetch; otherwise the cached showData is
        // reused.
        if (event.new || data == null) {
            // observeOn keeps processData and showScreen on the UI thread; on failure the current
            // screen stays and ErrorCard is shown.
            DataStore.load(event.showId).observeOn(AndroidSchedulers.mainThread()).subscribe({
                SyncManager.processData(event.showId, it)
                showScreen(GameScreen::class.java)
            }, {
                e("show data not loaded", it)
                showDialog(ErrorCard())
            })
        } else if (getCurrentFragment() !is GameScreen) {
            SyncManager.processData(event.showId, data)
            showScreen(GameScreen::class.java)
        }
    }

    fun onEvent(event: TrackEventEvent) {
        // A null value is sent as 0; with no tracker, nothing is sent.
        mGaTracker?.send(HitBuilders.EventBuilder().setCategory(event.category).setAction(event.action)
                .setLabel(event.label).setValue(event.value ?: 0).build())
    }

    /**
     * Listening starts again from the connection screen, and the same show resumes with its
     * answers reset.
     */
    fun restartGame(dialog: DialogFragment? = null) {
        dialog?.dismiss()
        restart = true
        if (getCurrentFragment() is ConnectionScreen) {
            // The restart flag, just set to true, is passed to SyncManager as listening begins
            // again.
            SyncManager.start(restart)
        } else {
            // Pops the top screen synchronously; restart stays true until the next
            // ShowDetectedEvent clears it.
            supportFragmentManager.popBackStackImmediate()
        }
    }

    fun checkPermission(func: () -> Unit) {
        // func runs only when the permission is granted; a refusal does nothing.
        RxPermissions.getInstance(this).request(android.Manifest.permission.RECORD_AUDIO).subscribe { granted ->
            if (granted) func()
        }
    }

    fun vibrate() {
        (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(500)
    }

    fun setHeader(header: String) {
        supportActionBar?.title = header
    }

    fun showToolbar() {
        supportActionBar?.show()
    }

    fun hideToolbar() {
        supportActionBar?.hide()
    }

    /**
     * The remaining base-class hooks are no-ops or fixed ids and strings.
     */
    override fun closeMenu() = Unit

    override fun postShowScreen() = Unit

    override fun fragmentContainer() = R.id.fragmentContainer

    override fun menuContainer() = R.id.menuContainer

    override fun hockeyAppId(): String? = getString(R.string.hockeyapp_id)

    override fun googleAnalyticsId(): String? = getString(R.string.google_analytics_id)
}
