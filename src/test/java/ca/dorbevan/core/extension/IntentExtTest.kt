/*
 * Checks the extensions that launch other apps, show dialogs and read resources, all called from a
 * ScreenA hosted in the test activity. Started intents are taken one by one from the shadow
 * application with next(), and inner() unwraps the target intent from the chooser that some calls
 * start instead. Package presence and resolvable activities are arranged through the shadow
 * package manager before the call that depends on them.
 */
package ca.dorbevan.core.extension

import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.net.Uri
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import ca.dorbevan.core.ScreenA
import ca.dorbevan.core.testActivity
import ca.telvovik.leTricheur.idle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class IntentExtTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun next(): Intent? = shadowOf(app).nextStartedActivity
    /**
     * The started intent is a chooser, and its EXTRA_INTENT holds the real one.
     */
    private fun inner() = next()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    private fun fragment() = testActivity().run { showScreen(ScreenA::class.java, backstack = false); idle(); getCurrentFragment()!! }

    @Test
    fun fragmentCallsStartTheirIntents() {
        val f = fragment()
        // A blank URL starts nothing.
        f.openWeb(" "); assertNull(next())
        f.openWeb("http://x.ca")
        next()!!.run { assertEquals(Uri.parse("http://x.ca"), data); assertTrue(flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0) }
        f.mailTo("a@b.c", "subj")
        // The address is the mailto part of the data, and with no body given, no text extra is
        // set.
        inner().run { assertEquals("a@b.c", data!!.schemeSpecificPart); assertEquals("subj", getStringExtra(Intent.EXTRA_SUBJECT)); assertFalse(hasExtra(Intent.EXTRA_TEXT)) }
        f.shareSimpleText("t", "title")
        inner().run { assertEquals("text/plain", type); assertEquals("t", getStringExtra(Intent.EXTRA_TEXT)) }
        f.call("123"); assertEquals("tel:123", inner().data.toString())
        // Without Twitter installed, tweet opens Twitter's Play Store page.
        f.tweet("hi"); assertEquals("market://details?id=com.twitter.android", next()!!.data.toString())
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = Consts.twitterPackage })
        f.tweet("hi")
        // Once the package exists, the text goes straight to that app.
        next()!!.run { assertEquals(Consts.twitterPackage, `package`); assertEquals("hi", getStringExtra(Intent.EXTRA_TEXT)) }
        // The label and the comma are percent-encoded in the query, and the zoom is fixed at 12.
        f.launchGoogleMaps(1.5, 2.0, "A B"); assertEquals("geo:1.5,2.0?q=1.5%2C2.0(A%20B)&z=12", next()!!.data.toString())
        val locale = Locale.getDefault(); Locale.setDefault(Locale.FRANCE)
        f.navigateTo(45.5, -73.5); idle(); Locale.setDefault(locale)
        // Even under a French default locale, the coordinates use a period and six decimals, and
        // the intent targets the Google Maps app.
        next()!!.run { assertEquals("http://maps.google.com/maps?daddr=45.500000,-73.500000", data.toString()); assertEquals("com.google.android.apps.maps", component!!.packageName) }
        f.activity!!.postInstagram(Uri.parse("file:///s.png"), "t")
        next()!!.run { assertEquals(Consts.instagramPackage, `package`); assertEquals("image/*", type); assertEquals(Uri.parse("file:///s.png"), getParcelableExtra(Intent.EXTRA_STREAM)) }
        // Rating first tries the market link.
        f.goRateApp(); assertEquals("market://details?id=ca.telvovik.leTricheur", next()!!.data.toString())
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=ca.telvovik.leTricheur"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo())
        shadowOf(app).checkActivities(true)
        // With checkActivities on, only the web Play Store intent resolves, so goRateApp falls
        // back to it.
        f.goRateApp(); assertEquals(web.data, next()!!.data)
    }

    @Test
    fun dialogsAnswerAndReplaceEachOther() {
        val f = fragment(); val a = f.activity!!
        var ok = 0
        a.alert("T", "M", "ok", "no") { ok++ }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // The positive button runs the callback once and dismisses the dialog.
        assertEquals(1, ok); assertFalse(d.isShowing)
        var answer: Boolean? = null
        f.confirm(null, android.R.string.ok, android.R.string.yes, android.R.string.no) { answer = it }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        // The negative button reports false.
        assertEquals(false, answer)
        val first = DialogFragment(); val second = DialogFragment()
        f.showDialog(first); idle(); showDialog(f, second); idle()
        val fm = f.childFragmentManager
        // Both call forms use the child fragment manager under the tag "dialog", and the second
        // dialog replaces the first.
        assertSame(second, fm.findFragmentByTag("dialog")); assertFalse(first.isAdded)
        // The dialog was added with a back stack entry, so popping the back stack removes it.
        fm.popBackStackImmediate(); assertFalse(second.isAdded)
        f.showProgress(android.R.string.ok); idle()
        val p = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(p.isShowing)
        f.dismissProgress(); idle(); assertFalse(p.isShowing)
    }

    @Test
    fun resourcesByNameAndDensity() {
        assertEquals("Le Tricheur", app.stringByName("app_name"))
        // A missing string name throws, whereas a missing drawable name gives 0.
        assertThrows(Resources.NotFoundException::class.java) { app.stringByName("no_such") }
        assertNotEquals(0, app.drawableByName("ic_launcher")); assertEquals(0, app.drawableByName("no_such"))
        // dp values are multiplied by the display density.
        assertEquals(16f * app.resources.displayMetrics.density, app.dpToPixels(16f), 0f)
        assertTrue(app.isConnected())
    }
}
