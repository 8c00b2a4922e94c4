/*
 * Robolectric tests of fetching a show's data once the decoder hears its id, run against a
 * ShowServer stub that serves stubs/server/data for the tricheur show and accepts one token. A
 * wrong token stands for a refused fetch, which shows an ErrorCard. DataStore's look-ups are
 * tested directly, outside any activity.
 */
package ca.telvovik.leTricheur

import android.view.View
import ca.telvovik.leTricheur.data.DataStore
import ca.telvovik.leTricheur.data.model.Contestant
import ca.telvovik.leTricheur.data.model.Question
import ca.telvovik.leTricheur.dialog.ErrorCard
import ca.telvovik.leTricheur.screen.GameScreen
import com.intrasonics.Decoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.ShowServer
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class ShowDataTest {

    private fun withServer(token: String, body: () -> Unit) {
        val server = ShowServer.start(serverPort, Paths.get("stubs/server/data"), "tricheur", token)
        // The server stops even when the body's assertions throw, so the port is free for the next
        // test.
        try { body() } finally { server.stop() }
    }

    private fun hearShow(): MainActivity {
        val activity = launch()
        idle(1000)
        activity.findViewById(R.id.playNowButton).performClick()
        idle()
        // Only the show id is heard, with no timeline second before it.
        Decoder.getInstance().hear(150001)
        repeat(30) { if (activity.getCurrentFragment() !is GameScreen) idle(100) }
        return activity
    }

    @Test
    fun showHeardFetchesItsDataAndShowsTheGame() = withServer("letricheur-token") {
        val activity = hearShow()
        assertTrue(activity.getCurrentFragment() is GameScreen)
        assertEquals(9, (activity.getCurrentFragment() as GameScreen).questions!!.size)
    }

    @Test
    fun refusedFetchShowsTheErrorCardWhichCloses() = withServer("another-token") {
        val activity = hearShow()
        // single() also checks that exactly one error card was added.
        val card = activity.supportFragmentManager.fragments.filterIsInstance<ErrorCard>().single()
        card.view!!.findViewById<View>(R.id.btnCloseErrorFragment).performClick()
        idle(1000)
        assertTrue(activity.getCurrentFragment() !is GameScreen)
        // Closing slides the card off to the left rather than removing it, so its view is still
        // there to read.
        assertTrue(card.view!!.translationX < 0)
    }

    @Test
    fun lookUpsWaitForTheDataAndTellUnknownIds() = withServer("letricheur-token") {
        DataStore.init(RuntimeEnvironment.getApplication())
        val early = mutableListOf<Contestant>()
        // Subscribed before the load, so this checks that tricheur emits contestant 4 exactly
        // once, after the data arrives.
        DataStore.tricheur.subscribe { early += it }
        DataStore.load(150001).toBlocking().single()
        idle()
        assertEquals(listOf(4), early.map { it.id })
        assertEquals("Étienne Boisvert", DataStore.getContestantById(4).toBlocking().single()!!.fullName)
        // Unknown and null ids emit a single null rather than failing or emitting nothing.
        assertNull(DataStore.getContestantById(99).toBlocking().single())
        assertNull(DataStore.getContestantById(null).toBlocking().single())
        assertEquals(listOf(3), DataStore.getQuestionById(3).toList().toBlocking().single().map(Question::id))
        // An unknown question id emits nothing, so toList is empty.
        assertTrue(DataStore.getQuestionById(0).toList().toBlocking().single().isEmpty())
    }
}
