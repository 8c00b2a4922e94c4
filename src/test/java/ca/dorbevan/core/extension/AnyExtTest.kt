/*
 * Exercises the Any extensions for event bus registration, main-looper delays and repeats, and
 * Bundle building. Timing is checked by advancing Robolectric's main looper clock with idleFor, so
 * each delay fires exactly when its time comes rather than in real time.
 */
package ca.dorbevan.core.extension

import android.os.Bundle
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class Receiver { val got = ArrayList<String>(); fun onEvent(s: String) { got += s } }

@RunWith(RobolectricTestRunner::class)
class AnyExtTest {
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun eventsReachOnlyRegisteredReceivers() {
        val r = Receiver()
        // Registering twice and unregistering twice are both tolerated.
        r.registerForEvents(); r.registerForEvents()
        assertTrue(r.isRegisteredForEvents())
        postEvent("a")
        r.unregisterForEvents(); r.unregisterForEvents()
        postEvent("b")
        // After unregistering, neither plain nor sticky events arrive, which leaves only "a".
        postStickyEvent("c")
        assertEquals(listOf("a"), r.got)
    }

    @Test
    fun delaysRunOnceRepeatsStopAndCancelsHold() {
        var n = 0; var m = 0; var k = 0
        delay(100) { n++ }
        val cancelled = delay(100) { m++ }
        cancelled.cancelDelay()
        idleFor(99); assertEquals(0, n)
        // The delay fires at exactly 100 ms, and the cancelled one never runs.
        idleFor(1); assertEquals(1, n); assertEquals(0, m)
        // Repeats while the block returns true: k goes 1, 2, 3 and stops once ++k < 3 is false.
        repeatDelayed(50) { ++k < 3 }
        idleFor(500); assertEquals(3, k)
        val r = repeatDelayed(50) { k++; true }
        // Three runs within 120 ms take k from 3 to 6 before cancelRepeat stops it.
        idleFor(120); cancelRepeat(r); assertEquals(6, k)
        delay(10) { n++ }; cancelAllRepeat()
        // cancelAllRepeat also dropped the pending 10 ms delay, so n stays 1.
        idleFor(500); assertEquals(6, k); assertEquals(1, n)
        // skipFrame does not run inline; its block runs only once the looper is idled.
        var s = 0; skipFrame { s++ }; assertEquals(0, s); idleFor(0); assertEquals(1, s)
    }

    @Test
    fun bundlesKeepEachTypeAndSkipNulls() {
        val list = arrayListOf("x")
        val b = bundleFromPairs("i" to 1, "l" to 2L, "s" to "t", "f" to 1.5f, "d" to 2.5, "c" to 'z',
                "h" to 3.toShort(), "b" to true, "z" to list, "n" to null)
        assertEquals(1, b.get("i")); assertEquals(2L, b.get("l")); assertEquals("t", b.get("s"))
        assertEquals(1.5f, b.get("f")); assertEquals(2.5, b.get("d")); assertEquals('z', b.get("c"))
        assertEquals(3.toShort(), b.get("h")); assertEquals(true, b.get("b")); assertEquals(list, b.get("z"))
        assertFalse(b.containsKey("n"))
        // A null pair array gives an empty Bundle.
        assertEquals(0, bundleFromPairs(null).size())
        // Values from bundleWith come back as strings, so 1 reads as "1".
        assertEquals(mapOf("i" to "1", "s" to "t"), bundleWith("i" to 1, "s" to "t").toMutableMap())
        assertEquals(4, Bundle().withString("a", "b").withInt("c", 4).getInt("c"))
        val f: Fragment = Fragment().withArguments("k" to 5)
        assertEquals(5, f.arguments!!.getInt("k"))
        val d = withArguments(DialogFragment(), "k" to "v")
        assertEquals("v", d.arguments!!.getString("k"))
    }
}
