package ca.telvovik.leTricheur

import android.Manifest.permission
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.NetworkInfo.DetailedState
import android.os.Looper
import ca.dorbevan.core.util.BusProvider
import ca.telvovik.leTricheur.screen.AccueilScreen
import ca.telvovik.leTricheur.screen.LoadingScreen
import ca.telvovik.leTricheur.sync.SyncManager
import com.intrasonics.Decoder
import de.greenrobot.event.EventBus
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.server.ShowServer
import java.io.File
import java.net.BindException
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

/** Moves the clock on in short steps, giving the network threads real time between them. */
fun idle(ms: Long = 300) {
    var left = ms
    do {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(minOf(left, 100), TimeUnit.MILLISECONDS)
        left -= 100
    } while (left > 0)
}

/** Unregisters what earlier tests left on the event bus (their screens, cards, managers), as in a new process. */
fun clearBus() = (EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }.get(BusProvider) as Map<*, *>)
        .keys.filterNotNull().forEach { BusProvider.unregister(it) }

/** The last activity [launch] started, to be closed (destroy()) once a test is done with it. */
var launched: ActivityController<MainActivity>? = null

/** MainActivity started as a user starts the app, with the microphone allowed; no show heard yet. */
fun launch(): MainActivity {
    clearBus()
    SyncManager.activeShowId = -1
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.RECORD_AUDIO)
    return Robolectric.buildActivity(MainActivity::class.java).also { launched = it }.setup().get().also { idle() }
}

/**
 * Each second of the show from [from] to [to], as the broadcast plays it; from here on frames come
 * as the clock moves on, rather than each frame moving it on 15 ms, so the clock keeps to the show.
 */
fun play(from: Long, to: Long) {
    ShadowChoreographer.setPaused(true)
    (from..to).forEach { Decoder.getInstance().hear(it); idle(1000) }
}

/** The phone's network on or off, then the connectivity broadcast that the system sends, unless told not to. */
fun network(on: Boolean, broadcast: Boolean = true) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkInfo(TYPE_MOBILE,
        ShadowNetworkInfo.newInstance(if (on) DetailedState.CONNECTED else DetailedState.DISCONNECTED, TYPE_MOBILE, 0, true, on))
    if (broadcast) app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    idle()
}

/** A push as GCM sends it: its RECEIVE broadcast, then each service that the app starts for it, run to its end. */
fun push(title: String?, message: String?) {
    val app = RuntimeEnvironment.getApplication()
    app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.packageName)
        .apply { title?.let { putExtra("title", it) }; message?.let { putExtra("message", it) } })
    idle()
    generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
        val service = Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent).create().startCommand(0, 1).get()
        repeat(50) { if (!shadowOf(service).isStoppedBySelf) idle(100) }
    }
}

/** The port of the show server that the app's settings name. */
val serverPort = Regex("api_base_url\">[^<]*:(\\d+)").find(File("src/main/res/values/strings.xml").readText())!!.groupValues[1].toInt()

/** The show server of stubs/ on the app's configured port, for the tests that fetch a show. */
object Server {
    var server: ShowServer? = null
        private set

    fun start() {
        try {
            server = ShowServer.start(serverPort, Paths.get("stubs/server/data"), "tricheur", "letricheur-token")
        } catch (e: BindException) {
            // a server of the same data already listens there
        }
    }

    fun stop() = server?.stop()
}

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun launchShowsLoadingThenHomeWithoutToolbar() {
        val activity = launch()
        assertTrue(activity.getCurrentFragment() is LoadingScreen)
        idle(1000)
        assertTrue(activity.getCurrentFragment() is AccueilScreen)
        assertFalse(activity.supportActionBar!!.isShowing)
    }
}
