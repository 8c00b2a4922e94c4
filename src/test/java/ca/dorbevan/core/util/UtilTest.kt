/*
 * Covers the util classes: objects stored in Prefs, breadcrumbs, a WebView client that sends some
 * links to other apps, and endless loading for a RecyclerView. Items is an adapter whose count can
 * change between layouts, with each row 10 px tall. A 100 px list therefore shows about ten rows,
 * and scrolling decides when the end is near.
 */
package ca.dorbevan.core.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import ca.telvovik.leTricheur.idle
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Default values let Pt(9) serve as a fallback, and data class equality lets round trips be
 * compared by value.
 */
data class Pt(val x: Int = 0, val s: String? = null)
class Items(var n: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = n
    override fun onCreateViewHolder(p: ViewGroup, t: Int) = object : RecyclerView.ViewHolder(View(p.context).apply { layoutParams = RecyclerView.LayoutParams(-1, 10) }) {}
    override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) = Unit
}

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun prefsObjectsRoundTripOrFallBack() {
        Prefs.Builder().setContext(app).setMode(Context.MODE_PRIVATE).setPrefsName(app.packageName).setUseDefaultSharedPreference(true).build()
        PrefsUtil.putObject("p", Pt(3, "t"))
        assertEquals(Pt(3, "t"), PrefsUtil.getObject("p", Pt::class.java))
        // A missing key returns the given default.
        assertEquals(Pt(9), PrefsUtil.getObject("none", Pt::class.java, Pt(9)))
        // With no default given, a missing key throws.
        assertThrows(NullPointerException::class.java) { PrefsUtil.getObject("none", Pt::class.java) }
        Breadcrumbs.init(); Breadcrumbs.dropCrumb("s", "a"); Breadcrumbs.dropCrumb(this, "b")
        // Each crumb is the caller's simple class name, then =>, then the text, one crumb per
        // line; the String receiver gives "String".
        assertEquals("String => a\nUtilTest => b", Breadcrumbs.getCrumbs())
    }

    @Test
    fun linksLeaveTheWebView() {
        val a = activity(); val web = WebView(a); val client = ExternalYoutubeWebViewClient(a)
        fun next() = shadowOf(app).nextStartedActivity
        val yt = "https://www.youtube.com/watch?v=x"
        assertTrue(client.shouldOverrideUrlLoading(web, yt))
        // Without the YouTube app, the link still leaves the WebView and is opened with no target
        // package.
        next().run { assertEquals(yt, dataString); assertNull(`package`) }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.youtube" })
        assertTrue(client.shouldOverrideUrlLoading(web, yt))
        assertEquals("com.google.android.youtube", next().`package`)
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.c"))
        // mailto links are opened as ACTION_VIEW intents.
        next().run { assertEquals(Intent.ACTION_VIEW, action); assertEquals("mailto:a@b.c", dataString) }
        // From here on, no activity resolves.
        shadowOf(app).checkActivities(true)
        // With nothing to launch, the client returns false and the WebView loads the page itself,
        // for the plain link and the YouTube link alike.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/a"))
        assertFalse(client.shouldOverrideUrlLoading(web, yt))
    }

    @Test
    fun endlessListAsksForMoreNearTheEnd() {
        val rv = RecyclerView(activity()); val lm = LinearLayoutManager(rv.context); val items = Items(50)
        var loads = 0
        rv.layoutManager = lm; rv.adapter = items
        val util = EndlessRecyclerViewUtil(rv, lm, object : EndlessRecyclerViewUtil.EndlessListener { override fun loadMoreData() { loads++ } }).apply()
        (rv.context as Activity).setContentView(rv, ViewGroup.LayoutParams(100, 100)); idle()
        // Row 20 of 50 is not near the end.
        rv.scrollToPosition(20); idle(); assertEquals(0, loads)
        // Reaching the last row asks for more data once.
        rv.scrollToPosition(49); idle(); assertEquals(1, loads)
        // Coming back to the same end without new data does not ask again.
        rv.scrollToPosition(0); idle(); rv.scrollToPosition(49); idle(); assertEquals(1, loads)
        items.n = 100; items.notifyDataSetChanged(); util.setHasMoreData(false); idle()
        // With hasMoreData off, even a grown list does not ask for more.
        rv.scrollToPosition(99); idle(); assertEquals(1, loads)
        util.setHasMoreData(true); items.n = 150; items.notifyDataSetChanged(); idle()
        // Turned back on with 150 items, the new end triggers the second load.
        rv.scrollToPosition(149); idle(); assertEquals(2, loads)
    }
}
