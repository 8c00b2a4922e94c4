package ca.telvovik.leTricheur.sync

import android.os.SystemClock
import ca.dorbevan.core.util.BusProvider
import ca.telvovik.leTricheur.data.GameManager
import ca.telvovik.leTricheur.data.model.Advertisement
import ca.telvovik.leTricheur.data.model.ContestantsAnswer
import ca.telvovik.leTricheur.data.model.Question
import ca.telvovik.leTricheur.data.response.ShowDataResponse
import ca.telvovik.leTricheur.dialog.CardDialogDismissedEventByContestant
import ca.telvovik.leTricheur.clearBus
import ca.telvovik.leTricheur.idle
import com.google.gson.Gson
import com.intrasonics.Decoder
import nl.komponents.kovenant.android.startKovenant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What SyncManager posts for the codewords and events the decoder hears. */
class Heard {
    val events = mutableListOf<Any>()
    fun onEvent(e: ShowDetectedEvent) { events += e }
    fun onEvent(e: DesyncedEvent) { events += e }
    fun onEvent(e: IntrasonicEvent) { events += e }
}

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {

    private val heard = Heard()

    /** Listening as the app starts it, with no show or timeline heard yet. */
    @Before
    fun listen() {
        clearBus()
        startKovenant()
        SyncManager.setup(RuntimeEnvironment.getApplication(), "{}".byteInputStream())
        // activeShowId and showDataResponse live in the singleton beyond a test, so they are
        // cleared here.
        SyncManager.activeShowId = -1
        SyncManager.showDataResponse = null
        SyncManager.start(true)
        SyncManager.start()
        BusProvider.register(heard)
    }

    @After fun stop() { BusProvider.unregister(heard); SyncManager.close() }

    /** What SyncManager posted since last asked, events aside. */
    private fun posted() = heard.events.filter { it !is IntrasonicEvent }.also { heard.events.removeAll(it) }

    /** What SyncManager posts while the decoder hears [words] one after the other. */
    private fun hear(vararg words: Long): List<Any> {
        // The 100 ms after each word lets the main looper run what the decoder posts before the
        // next word.
        words.forEach { Decoder.getInstance().hear(it); idle(100) }
        return posted()
    }

    private fun registered(vararg questions: Question, ads: List<Advertisement> = emptyList()) {
        // Registers data under 150002, the id the tests hear, so that it applies to the show
        // already detected.
        SyncManager.processData(150002, ShowDataResponse(emptyList(), questions.toList(), 0, 1000, ads))
        idle()
    }

    @Test
    fun showIdsAnnounceTheShowWhichANewShowOrARestartResets() {
        val question = Question(7, 0, 0, 0, 0, null, null, null, null)
        // A bet on question 7, kept by GameManager, shows whether a show change reset the game.
        val bet = { GameManager.onEvent(CardDialogDismissedEventByContestant(question, ContestantsAnswer(1, true))) }
        // Only the show id posts; timeline seconds 10 and 11 post nothing before any data is
        // loaded.
        assertEquals(listOf(ShowDetectedEvent(150002, true)), hear(150002, 10, 11))
        bet()
        // The same id heard again posts false in place of true and keeps the bet.
        assertEquals(listOf(ShowDetectedEvent(150002, false)), hear(150002))
        assertNotNull(GameManager.getUserAnswerByQuestionId(7))
        SyncManager.start(true)
        // After start(true), the first hearing of the id posts the restart form and clears the
        // bet, and the next hearing is ordinary again.
        assertEquals(listOf(ShowDetectedEvent(150002, false, true), ShowDetectedEvent(150002, false)), hear(150002, 150002))
        assertNull(GameManager.getUserAnswerByQuestionId(7))
        bet()
        // A different show id posts true again and clears the bet made on the old show.
        assertEquals(listOf(ShowDetectedEvent(150003, true)), hear(150003))
        assertNull(GameManager.getUserAnswerByQuestionId(7))
    }

    @Test
    fun aRewindOrAJumpOfTwentySecondsDesyncsWithoutDialogOnceTheShowIsLoaded() {
        // Before data is loaded, a rewind from 50 to 30 posts no DesyncedEvent.
        assertEquals(listOf(ShowDetectedEvent(150002, true)), hear(150002, 50, 30))
        registered()
        assertEquals(emptyList<Any>(), hear(51))
        // From 51, hearing 40 is a rewind and desyncs.
        assertEquals(listOf(DesyncedEvent(false)), hear(40))
        assertEquals(emptyList<Any>(), hear(41, 42))
        // From 42, 62 is 20 seconds ahead and desyncs, while 63 then 82 is 19 ahead and does not.
        assertEquals(listOf(DesyncedEvent(false)), hear(62))
        assertEquals(emptyList<Any>(), hear(63, 82))
    }

    @Test
    fun thirtyFiveSecondsWithoutCodewordDesyncOutsideAnAdBreakOnly() {
        hear(150002)
        registered(ads = listOf(Advertisement(20, 60)))
        hear(19)
        // Last heard at 19, so these 40 s of silence fall within the 20 to 60 break and post
        // nothing.
        idle(40000)
        assertEquals(emptyList<Any>(), posted())
        // From 19, 60 is a 41-second jump, which desyncs.
        assertEquals(listOf(DesyncedEvent(false)), hear(60, 61))
        // After 61 the silence limit is 35 s: 34.6 s, counting the hear's 100 ms, posts nothing,
        // and 35.6 s posts the plain DesyncedEvent.
        idle(34500)
        assertEquals(emptyList<Any>(), posted())
        idle(1000)
        assertEquals(listOf(DesyncedEvent()), posted())
        hear(70)
        // Once stopped, 36 s of silence post nothing.
        SyncManager.stop()
        idle(36000)
        assertEquals(emptyList<Any>(), posted())
    }

    @Test
    fun processDataRegistersEachQuestionsTimelineAndTheAdBreaks() {
        hear(150002)
        registered(Question(70, 0, 5, 7, 9, null, null, null, null), Question(71, 3, 15, 17, 19, null, null, null, null),
                ads = listOf(Advertisement(21, 22)))
        assertEquals(71, SyncManager.lastTricheurQuestionId)
        // Drops the ShowDetectedEvent and anything else heard so far, so that only this timeline's
        // events are compared.
        heard.events.clear()
        // Taken before hearing 0, so event times are measured from the timeline's zero.
        val start = SystemClock.uptimeMillis()
        hear(0)
        // With the hear's 100 ms this makes 23.1 s in all, past the last expected event at 22.11
        // s.
        idle(23000)
        // Each entry is an event id with the hundredths of a second since start: question 70's
        // Q-70-0 lands at 500, matching its 5, and is led by T countdown events a second apart
        // from 185, while the P events fall either side of the 21 to 22 ad break.
        assertEquals("T-70-0-3@185 T-70-0-2@285 T-70-0-1@385 T-70-0-0@485 Q-70-0@500 Q-70-3-1@600 Q-70-3-2@700 Q-70-1@725 " +
                "Q-70-4@800 Q-70-2@900 T-71-0-3@1185 T-71-0-2@1285 T-71-0-1@1385 T-71-0-0@1485 Q-71-0@1500 Q-71-3-1@1600 " +
                "Q-71-3-2@1700 Q-71-1@1725 P-0-0@2089 P-0-1@2211",
                heard.events.filterIsInstance<IntrasonicEvent>().joinToString(" ") { "${it.id}@${Math.round((it.time - start) / 10)}" })
    }

    @Test
    fun eventIdsParseAndSerialiseAsIdAndTimeOnly() {
        // Q-12-3-5.7 splits on hyphens into type Q, question 12, action 3 and a timer part.
        val event = IntrasonicEvent("Q-12-3-5.7", 60.5)
        assertEquals(listOf<Any?>("Q", 12, "3", 5f), listOf(event.eventType, event.questionId, event.action, event.timerValue))
        val result = IntrasonicEvent("R", 410.0)
        // An id with no hyphen is only a type, so the other fields are null and the timer is 0.
        assertEquals(listOf<Any?>("R", null, null, 0f), listOf(result.eventType, result.questionId, result.action, result.timerValue))
        // Gson writes each event as its id and time only, with none of the parsed fields.
        assertEquals("""{"events":[{"id":"Q-12-3-5.7","time":60.5}]}""", Gson().toJson(IntrasonicEventsDefinitions(listOf(event))))
    }
}
