/*
 * Exercises the werestful helpers: the WeSendResponse status flags, basicAuthHeader, and the Rx
 * operators ifThen, switchCase, flatMerge and the thread helpers. It also covers the callback
 * forms of execute on a SpiceRequest. Req either returns a success response or throws IOException,
 * and its retry policy is cleared so a failure is not retried. The Spice test registers a real
 * UncachedSpiceService with Robolectric's package manager and bind shadow before starting the
 * SpiceManager, so that start can bind it.
 */
package ca.dorbevan.werestful

import android.content.ComponentName
import android.content.Intent
import ca.dorbevan.core.model.WeSendResponse
import ca.dorbevan.react.rest.flatMerge
import ca.dorbevan.react.rest.ifThen
import ca.dorbevan.react.rest.subscribeMainThread
import ca.dorbevan.react.rest.subscribeOnNewThread
import ca.dorbevan.react.rest.switchCase
import ca.telvovik.leTricheur.idle
import com.octo.android.robospice.SpiceManager
import com.octo.android.robospice.UncachedSpiceService
import com.octo.android.robospice.persistence.exception.SpiceException
import com.octo.android.robospice.request.SpiceRequest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rx.Observable
import rx.schedulers.TestScheduler
import java.io.IOException
import java.util.concurrent.TimeUnit

class Resp : WeSendResponse<String, String, String>()
class Req(private val ok: Boolean) : SpiceRequest<Resp>(Resp::class.java) {
    init { retryPolicy = null }
    override fun loadDataFromNetwork() = if (ok) Resp().apply { status = "success"; data = "d" } else throw IOException("down")
}

@RunWith(RobolectricTestRunner::class)
class RestTest {

    @Test
    fun responseStatusRulesAndAuthHeader() {
        // Builds a response with the given status and success flag and returns its three flags.
        // The cases show the status is compared ignoring case. A null status falls back to the
        // success flag: true gives success, and false gives both fail and error.
        fun r(status: String?, success: Boolean = false) = Resp().also { it.status = status; it.success = success }
            .run { listOf(isSuccess, isFail, isError) }
        assertEquals(listOf(true, false, false), r("SUCCESS"))
        assertEquals(listOf(false, true, false), r("fail", true))
        assertEquals(listOf(false, false, true), r("Error", true))
        assertEquals(listOf(true, false, false), r(null, true))
        assertEquals(listOf(false, true, true), r(null))
        assertEquals("Basic dXNlcjpwYXNz", basicAuthHeader("user", "pass"))
        // An 80-character user name makes an encoded value long enough for a line-wrapping encoder
        // to split, yet the header must stay on one line.
        assertFalse(basicAuthHeader("u".repeat(80), "p").contains('\n'))
    }

    @Test
    fun rxHelpersBranchPerItem() {
        val just = { x: Int -> Observable.just(x) }
        // With one branch, ifThen emits that branch once for each item passing the test (2 and 3)
        // and drops the rest. With an else branch, every item gets one of the two.
        assertEquals(listOf(10, 10), Observable.just(1, 2, 3).ifThen({ it > 1 }, just(10)).toList().toBlocking().single())
        assertEquals(listOf(0, 10), Observable.just(1, 2).ifThen({ it > 1 }, just(10), just(0)).toList().toBlocking().single())
        assertEquals(listOf("y", "n"), Observable.just(true, false).ifThen(Observable.just("y"), Observable.just("n")).toList().toBlocking().single())
        val map = mapOf("a" to just(1), "b" to just(2))
        // switchCase replaces each item with the observable under its key and skips items with no
        // entry ("c"). The form taking a function keys by its result, so "A" matches "a".
        assertEquals(listOf(1, 2), Observable.just("a", "b", "c").switchCase(map).toList().toBlocking().single())
        assertEquals(listOf(1, 2), Observable.just("A", "b").switchCase({ it.lowercase() }, map).toList().toBlocking().single())
        // flatMerge passes each item and each of its inner results to the combiner: 1 with 10
        // gives 11.
        assertEquals(listOf(11, 22), Observable.just(1, 2).flatMerge({ just(it * 10) }, { a, b -> a + b }).toList().toBlocking().single())
        // a cold source, its inner results finishing in reverse order
        var subscriptions = 0
        val clock = TestScheduler()
        val merged = ArrayList<String>()
        // The inner delays are 30, 20 and 10 ms, so the inner results finish in reverse order. The
        // pairs must still arrive in source order, from a single subscription to the source.
        Observable.just(1, 2, 3).doOnSubscribe { subscriptions++ }
            .flatMerge({ Observable.just(it * 10).delay(40L - it * 10, TimeUnit.MILLISECONDS, clock) }, { a, b -> "$a:$b" }).subscribe { merged += it }
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        assertEquals(listOf("1:10", "2:20", "3:30"), merged); assertEquals(1, subscriptions)
        val seen = ArrayList<Pair<Int, Boolean>>()
        val main = Thread.currentThread()
        // The value is made on a new thread and must reach the subscriber on the main thread,
        // which the polling idle loop runs.
        Observable.just(5).subscribeOnNewThread().subscribeMainThread { seen += it to (Thread.currentThread() == main) }
        for (i in 1..20) if (seen.isEmpty()) idle(100)
        assertEquals(listOf(5 to true), seen)
    }

    @Test
    fun spiceRequestSuccessAndFailureReachTheCallback() {
        val app = RuntimeEnvironment.getApplication()
        val cn = ComponentName(app, UncachedSpiceService::class.java)
        shadowOf(app.packageManager).addServiceIfNotPresent(cn)
        val service = Robolectric.buildService(UncachedSpiceService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(cn, service.onBind(Intent()))
        val m = SpiceManager(UncachedSpiceService::class.java).apply { start(app) }
        var ok: List<Any?>? = null; var failed: List<Any?>? = null; var plain: SpiceException? = null
        Req(true).execute(m) { d, f, e, ex -> ok = listOf(d, f, e, ex) }
        Req(false).execute(m) { d, f, e, ex -> failed = listOf(d, f, e, ex) }
        // The two-argument form gets either the response or the exception, so a failing request
        // gives a null response and a SpiceException.
        Req(false).execute(m) { r: Resp?, ex -> plain = ex.takeIf { r == null } }
        for (i in 1..50) if (ok == null || failed == null || plain == null) idle(100)
        assertEquals(listOf("d", null, null, null), ok)
        // A failure reaches the four-argument callback with null data, fail and error values, and
        // the SpiceException last.
        assertEquals(listOf(null, null, null), failed!!.take(3)); assertTrue(failed!![3] is SpiceException)
        assertNotNull(plain)
        m.shouldStop()
    }
}
