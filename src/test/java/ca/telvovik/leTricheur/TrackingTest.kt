/*
 * Launches the app, taps the play button and the help menu item, and checks that both arrive as
 * event hits on the newest stub Analytics tracker under the app's tracking id.
 */
package ca.telvovik.leTricheur

import com.google.android.gms.analytics.GoogleAnalytics
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingTest {

    @Test
    fun postedEventsReachTrackerWithAllFields() {
        val activity = launch()
        idle(1000)
        activity.findViewById(R.id.playNowButton).performClick()
        idle()
        shadowOf(activity).clickMenuItem(R.id.action_help)
        // last() is used because the stub's single GoogleAnalytics keeps every tracker ever made,
        // oldest first.
        val tracker = GoogleAnalytics.getInstance(activity).trackers.last()
        assertEquals(activity.getString(R.string.google_analytics_id), tracker.trackingId)
        assertEquals(listOf(listOf("app", "tap_bouton", "jouer maintenant", "0"), listOf("app", "tap_bouton", "aide", "0")),
                tracker.hits.map { listOf(it["&ec"], it["&ea"], it["&el"], it["&ev"]) })
    }
}
