/*
 * Plays the sample show 150001 through MainActivity against the stub show server. It drives the
 * audio decoder by hand and moves the main looper with play and idle. Before each test the app is
 * launched, play now is tapped, and the show code is heard until the game screen is current. The
 * tests then check question, cheater and result cards, the answers recorded in GameManager, cards
 * restored after the activity is recreated, and the desync dialog. The server runs once for the
 * whole class.
 */
package ca.telvovik.leTricheur

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ca.telvovik.leTricheur.data.AnswerType
import ca.telvovik.leTricheur.data.DataStore
import ca.telvovik.leTricheur.data.GameManager
import ca.telvovik.leTricheur.data.UserAnswer
import ca.telvovik.leTricheur.data.response.ShowDataResponse
import ca.telvovik.leTricheur.dialog.DesyncDialog
import ca.telvovik.leTricheur.screen.ConnectionScreen
import ca.telvovik.leTricheur.screen.GameScreen
import ca.telvovik.leTricheur.screen.ResultScreen
import ca.telvovik.leTricheur.sync.SyncManager
import com.intrasonics.Decoder
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sample game 150001 followed as a user plays it. */
@RunWith(RobolectricTestRunner::class)
class GameTest {

    companion object {
        @BeforeClass @JvmStatic fun startServer() = Server.start()
        @AfterClass @JvmStatic fun stopServer() { Server.stop() }
    }

    private lateinit var activity: MainActivity
    private val game get() = activity.getCurrentFragment() as GameScreen

    @Before
    fun hearShow() {
        SyncManager.start(true)
        activity = launch()
        idle(1000)
        activity.findViewById(R.id.playNowButton).performClick()
        idle()
        hearShowAgain()
    }

    private fun hearShowAgain() {
        Decoder.getInstance().hear(150001)
        // Waits at most 30 rounds of 100 ms for the game screen, then idles a further 300 ms so it
        // settles.
        repeat(30) { if (activity.getCurrentFragment() !is GameScreen) idle(100) }
        idle()
    }

    /** The show from its cheater question on: joined there, the decoder would fire every earlier event at once. */
    private fun cheaterQuestionOnly() {
        val show = DataStore.showData!!
        // Rebuilds the stored show keeping only type-3 questions and every other part as it was,
        // then hands it to SyncManager under the same show id.
        SyncManager.processData(150001, ShowDataResponse(show.contestants, show.questions.filter { it.questionType == 3 },
                show.contestantIdTricheur, show.gameResultTimeCode, show.advertisements))
        idle()
    }

    /** The activity recreated as on a configuration change: its screens and cards restored from its saved state. */
    private fun recreate() {
        val state = Bundle()
        // The old activity is taken down in lifecycle order with its state saved into the bundle,
        // which setup then restores into a new activity. Updating launched lets a later recreation
        // take down the new controller.
        launched!!.pause().saveInstanceState(state).stop().destroy()
        activity = Robolectric.buildActivity(MainActivity::class.java).also { launched = it }.setup(state).get()
        idle()
    }

    /**
     * A card restored with the recreated activity is found by its "dialog" tag on the game screen.
     */
    private val restoredCard get() = game.childFragmentManager.findFragmentByTag("dialog")

    /**
     * A card's pages are its child fragments; the tests use page 0 as the front and page 1 as the
     * back.
     */
    private fun face(card: Fragment?, page: Int) = card!!.childFragmentManager.fragments[page].view!!
    private fun text(view: View?, id: Int) = view!!.findViewById<TextView>(id).text.toString()
    private fun tap(view: View, id: Int) { view.findViewById<View>(id).performClick(); idle() }

    @Test
    fun timelineShowsCountdownCardTimerTimeOverAndResult() {
        play(16, 18)
        assertEquals("01", text(game.view, R.id.headerTimerLabel))
        play(19, 22)
        // Half a second past second 22, the front's timer reads 0:12.
        idle(500)
        val recto = face(game.questionCard, 0)
        assertEquals("0:12", text(recto, R.id.timerLabel))
        play(23, 36)
        // By second 36 the front shows the time-over title. By second 40 the question card is gone
        // and a result card says too bad, with no points.
        assertEquals(activity.getString(R.string.time_over), text(recto, R.id.pleaseWaitTitle))
        play(37, 40)
        assertNull(game.questionCard)
        assertEquals(activity.getString(R.string.toobad), text(game.resultCard!!.view, R.id.title))
        assertEquals("00", text(game.view, R.id.headerPointsLabel))
    }

    @Test
    fun answerOnTheFrontAndBetOnTheBackAreRecordedListedAndScored() {
        play(19, 21)
        tap(face(game.questionCard, 0), R.id.answer2)
        assertEquals(UserAnswer(22, true, AnswerType.ANSWER), GameManager.getUserAnswerByQuestionId(2))
        play(22, 61)
        val card = game.questionCard
        tap(face(card, 0), R.id.demon)
        // Gives the card time to move from the front to the back before a contestant is tapped
        // there.
        idle(2500)
        tap(face(card, 1), R.id.player1)
        assertEquals(UserAnswer(1, false, AnswerType.CONTESTANT), GameManager.getUserAnswerByQuestionId(3))
        // Scored by second 80: one right and one wrong answer in the list, and one point in the
        // header.
        play(62, 80)
        assertEquals("01", text(game.view, R.id.headerPointsLabel))
        val list = game.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf(R.drawable.right_answer, R.drawable.wrong_answer), (0..1).map {
            shadowOf(list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<ImageView>(R.id.icon).drawable).createdFromResId
        })
    }

    @Test
    fun cheaterPickIsRecordedWhenTheCardClosesAndTheResultPageShowsTheVotes() {
        cheaterQuestionOnly()
        play(356, 361)
        tap(face(game.tricheurCard, 0), R.id.player4)
        // Tapping a cheater records nothing yet; the answer is stored with -1 and true only when
        // the card closes, by second 377.
        assertNull(GameManager.getUserAnswerByQuestionId(1))
        play(362, 377)
        assertNull(game.tricheurCard)
        assertEquals(UserAnswer(-1, true, AnswerType.TRICHEUR), GameManager.getUserAnswerByQuestionId(1))
        play(378, 401)
        // By second 401 the card's back shows the votes, 38% for player 4.
        assertEquals("38%", text(face(game.tricheurCard, 1), R.id.player4Percent))
        play(402, 410)
        assertTrue(activity.getCurrentFragment() is ResultScreen)
    }

    @Test
    fun aQuestionCardComesBackWithTheRecreatedActivity() {
        play(19, 22)
        recreate()
        assertEquals("Quelle ville est la capitale du Québec?", text(face(restoredCard, 0), R.id.questionLabel))
    }

    @Test
    fun aCheaterCardComesBackWithTheRecreatedActivity() {
        cheaterQuestionOnly()
        play(356, 361)
        recreate()
        assertEquals(activity.getString(R.string.find_tricheur), text(face(restoredCard, 0), R.id.title))
        assertNull(GameManager.getUserAnswerByQuestionId(1))
    }

    @Test
    fun desyncIsShownOnceAndClosedByTheShowAndBackOnACardRestartsTheShowWithAnswersReset() {
        play(4, 5)
        // The looper runs 15.5 s without the show being heard, then the answer is tapped. After 19
        // s more exactly one desync dialog is shown.
        idle(15500)
        tap(face(game.questionCard, 0), R.id.answer2)
        idle(19000)
        assertEquals(1, game.childFragmentManager.fragments.count { it is DesyncDialog })
        hearShowAgain()
        // Hearing the show again closes the dialog and keeps the answer already given.
        assertTrue(game.childFragmentManager.fragments.none { it is DesyncDialog })
        assertNotNull(GameManager.getUserAnswerByQuestionId(2))
        play(57, 61)
        // Back on a question card leaves for the connection screen. Hearing the show again
        // restarts it with answers reset, and a card is back by second 63.
        game.questionCard!!.dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
        assertTrue(activity.getCurrentFragment() is ConnectionScreen)
        hearShowAgain()
        assertNull(GameManager.getUserAnswerByQuestionId(2))
        play(62, 63)
        assertNotNull(game.questionCard)
    }
}
