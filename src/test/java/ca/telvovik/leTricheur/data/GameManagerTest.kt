/*
 * Tests how GameManager scores answers and bets and posts milestone tracking events. Tracked is
 * registered on the bus and records each TrackEventEvent posted. Before each test the sample show
 * is loaded from the local Server through DataStore, GameManager's record of posted milestones is
 * emptied, and the game is reset. The tests then feed dismissal events straight into
 * GameManager.onEvent, with no screen involved.
 */
package ca.telvovik.leTricheur.data

import ca.dorbevan.core.util.BusProvider
import ca.telvovik.leTricheur.Server
import ca.telvovik.leTricheur.data.model.Question
import ca.telvovik.leTricheur.dialog.CardDialogDismissedEventByAnswer
import ca.telvovik.leTricheur.dialog.CardDialogDismissedEventByContestant
import ca.telvovik.leTricheur.dialog.TricheurDialogDismissedEvent
import ca.telvovik.leTricheur.event.TrackEventEvent
import ca.telvovik.leTricheur.event.TrackEventEvent.BET_ON_PLAYER
import ca.telvovik.leTricheur.event.TrackEventEvent.FIRST_QUESTION
import ca.telvovik.leTricheur.event.TrackEventEvent.SIX_QUESTIONS
import ca.telvovik.leTricheur.event.TrackEventEvent.THREE_QUESTIONS
import ca.telvovik.leTricheur.clearBus
import ca.telvovik.leTricheur.idle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The tracking events GameManager posts. */
class Tracked {
    val events = mutableListOf<TrackEventEvent>()
    fun onEvent(e: TrackEventEvent) { events += e }
}

@RunWith(RobolectricTestRunner::class)
class GameManagerTest {

    private val tracked = Tracked()
    private lateinit var questions: List<Question>

    /** The sample show loaded, in a new game with no milestone posted yet. */
    @Before
    fun newGame() {
        clearBus()
        Server.start()
        DataStore.init(RuntimeEnvironment.getApplication())
        questions = DataStore.load(150001).toBlocking().single().questions
        // trackEvents is a static field, since it is set with a null receiver; replacing it with
        // an empty list lets milestones posted in an earlier test be posted again here.
        GameManager::class.java.getDeclaredField("trackEvents").apply { isAccessible = true }.set(null, ArrayList<TrackEventEvent>())
        GameManager.reset()
        BusProvider.register(tracked)
    }

    @After fun stop() { BusProvider.unregister(tracked); Server.stop() }

    /**
     * Dismisses the card of the question at index with the answer at position answer in its list.
     */
    private fun answer(index: Int, answer: Int) =
            GameManager.onEvent(CardDialogDismissedEventByAnswer(questions[index], questions[index].answers!![answer]))

    private fun bet(index: Int, contestant: Int) =
            GameManager.onEvent(CardDialogDismissedEventByContestant(questions[index], questions[index].contestantsAnswer!![contestant]))

    @Test
    fun rightAnswersAndRightBetsScoreButNotTheCheaterPick() {
        answer(0, 1)
        bet(1, 2)
        bet(2, 4)
        answer(3, 0)
        // A second answer to the same question replaces the first, so question 3 ends with answer
        // 52.
        answer(3, 1)
        GameManager.onEvent(TricheurDialogDismissedEvent(questions[8], questions[8].publicVote!![3]))
        idle()
        assertEquals(listOf(UserAnswer(22, true, AnswerType.ANSWER), UserAnswer(3, true, AnswerType.CONTESTANT),
                UserAnswer(5, false, AnswerType.CONTESTANT), UserAnswer(52, true, AnswerType.ANSWER), UserAnswer(-1, true, AnswerType.TRICHEUR)),
                questions.take(4).plus(questions[8]).map { GameManager.getUserAnswerByQuestionId(it.id) })
        // Score 3: question 0's answer, the bet on question 1 and question 3's last answer are
        // right. The bet on question 2 is wrong, and the cheater pick, though right, does not
        // count.
        assertEquals(3, GameManager.getCurrentScore())
        GameManager.reset()
        assertEquals(0, GameManager.getCurrentScore())
    }

    @Test
    fun milestonesArePostedOnceWhenTheirQuestionIsAnsweredOrAPlayerIsBetOn() {
        // Traced: question 1 posts nothing, question 0 posts FIRST_QUESTION once though answered
        // twice, the first bet posts BET_ON_PLAYER and the second posts none, and questions 2 and
        // 5 post THREE_QUESTIONS and SIX_QUESTIONS.
        answer(1, 0)
        answer(0, 0)
        answer(0, 1)
        bet(4, 0)
        bet(1, 0)
        answer(2, 0)
        answer(5, 0)
        idle()
        assertEquals(listOf(FIRST_QUESTION, BET_ON_PLAYER, THREE_QUESTIONS, SIX_QUESTIONS), tracked.events)
    }
}
