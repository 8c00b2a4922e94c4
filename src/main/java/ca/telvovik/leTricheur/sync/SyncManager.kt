/*
 * Keeps the app in step with a broadcast show by listening to the singleton audio Decoder and
 * turning what it hears into app events. `setup` supplies the context, listener and token, and
 * `start` reconnects the trigger engine and restarts decoding. `TriggerListener` checks each
 * codeword against shared state (`lastCodeWord`, `lastCodeWordTime`, `activeShowId`, `desync`,
 * `restart`) and posts show-detected or desync events, re-arming a watchdog that calls `start`
 * again. `processData` builds a timed event list from the show data, registers it as JSON on the
 * event engine and then starts. `EventListener` forwards those timed events, or posts a desync
 * when they arrive too long after the last codeword.
 */
package ca.telvovik.leTricheur.sync

import android.content.Context

import ca.telvovik.leTricheur.data.GameManager
import ca.telvovik.leTricheur.data.response.ShowDataResponse
import ca.dorbevan.core.extension.cancelDelay
import ca.dorbevan.core.extension.delay
import ca.dorbevan.core.extension.i
import ca.dorbevan.core.extension.postEvent
import ca.dorbevan.core.extension.registerForEvents
import ca.dorbevan.core.extension.unregisterForEvents
import ca.dorbevan.core.extension.w

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.intrasonics.Decoder
import com.intrasonics.DecoderConfidence
import com.intrasonics.DecoderListener
import com.intrasonics.eventengine.EventEngineEvent
import com.intrasonics.eventengine.IEventEngine
import com.intrasonics.eventengine.IEventEngineListener
import com.intrasonics.triggerengine.Codeword
import com.intrasonics.triggerengine.ITriggerEngine
import com.intrasonics.triggerengine.ITriggerEngineListener

import java.io.InputStream
import java.io.InputStreamReader
import java.util.Date

import nl.komponents.kovenant.ui.promiseOnUi

object SyncManager {

    val TAG: String = "SYNC-TRICHEUR"
    private var _triggerEngine: ITriggerEngine? = null
    /**
     * The engine is connected on first read with a fresh listener; `start` and `restart` null the
     * backing field and then read this property to force a new connection.
     */
    val triggerEngine: ITriggerEngine
        get() {
            if (_triggerEngine == null) {
                triggerListener = TriggerListener()
                _triggerEngine = intrasonic.connectEngineListener(triggerListener, ITriggerEngine::class.java) as ITriggerEngine
            }
            return _triggerEngine!!
        }

    private var _eventEngine: IEventEngine? = null
    /**
     * Connected on first read like `triggerEngine`; `stop` disconnects it and clears both fields,
     * so the next read connects again.
     */
    val eventEngine: IEventEngine
        get() {
            if (_eventEngine == null) {
                eventListener = EventListener()
                _eventEngine = intrasonic.connectEngineListener(eventListener, IEventEngine::class.java) as IEventEngine
            }
            return _eventEngine!!
        }

    private val intrasonicListener: IntrasonicListener by lazy { IntrasonicListener() }
    private var triggerListener: TriggerListener? = null
    private var eventListener: EventListener? = null

    /**
     * Highest accepted timeline codeword (below 150000), used to spot jumps; null means there is
     * no baseline yet.
     */
    private var lastCodeWord: Long? = null
    var lastCodeWordTime: Long? = null
    /**
     * The same value serves as the watchdog delay and as the largest allowed gap between an event
     * timestamp and `lastCodeWordTime`.
     */
    private val timeDelay = 35000L
    private var desync = false
    private var restart = false

    /**
     * -1 means no show; a decoder failure sets it back to -1.
     */
    var activeShowId: Long = -1
    var showDataResponse: ShowDataResponse? = null
    var inPub = false
    var killDelay: Runnable? = null
    var lastTricheurQuestionId:Int? = null

    val intrasonic: Decoder
        get() = Decoder.getInstance()

    fun setup(applicationContext: Context, tokenStream: InputStream) {
        val reader = InputStreamReader(tokenStream)
        // The stream is parsed as any JSON and then re-serialized with `toString`, so the decoder
        // gets the token as JSON text.
        val token = Gson().fromJson(reader, object : TypeToken<JsonElement>() {}.type) as JsonElement
        intrasonic.setApplicationContext(applicationContext)
        intrasonic.registerListener(intrasonicListener)
        intrasonic.setToken(token.toString())
    }

    /**
     * Passing true clears the baseline, so the next codeword is taken without a jump check, and
     * the next repeat of the current show codeword posts a restart event.
     */
    fun start(restart: Boolean = false) {
        SyncManager.restart = restart
        if (restart) {
            lastCodeWord = null
            lastCodeWordTime = null
        }
        _triggerEngine = null
        triggerEngine
        // Stopping first means decoding restarts even if it was already running.
        intrasonic.stopDecoding()
        intrasonic.startDecoding()
        i(this, "startDecoding on SyncManager")
        registerForEvents()
    }

    fun stop() {
        killDelay?.let { cancelDelay(it) }
        intrasonic.stopDecoding()
        intrasonic.disconnectFromEngine(eventListener, eventEngine)
        _eventEngine = null
        eventListener = null
        unregisterForEvents()
    }

    /**
     * Unlike `stop`, this leaves the event engine and its listener connected.
     */
    fun close() {
        killDelay?.let { cancelDelay(it) }
        intrasonic.stopDecoding()
        unregisterForEvents()
    }

    /**
     * Unlike `start`, this leaves the codeword state and the `restart` flag alone and does not
     * register for events.
     */
    fun restart() {
        _triggerEngine = null
        triggerEngine
        intrasonic.stopDecoding()
        intrasonic.startDecoding()
    }

    fun onEvent(event: IntrasonicEvent) {
        // `inPub` stays true only while the latest "P" event has action "0", and it stops the
        // watchdog from raising a desync.
        if (event.eventType?.equals("P") ?: false) {
            inPub = event.action.equals("0")
        }
    }

    class IntrasonicListener : DecoderListener {

        override fun onDecoderIdle() {
            i(TAG, "onDecoderIdle")
        }

        override fun onDecoderStartedListening() {
            i(TAG, "onDecoderStartedListening")
        }

        override fun onDecoderFailed(message: String?, date: Date?) {
            w(TAG, "onDecoderFailed : " + message + " - " + date)
            // Clearing the show id means the next show codeword is reported as a new show.
            activeShowId = -1
        }

        override fun onDecoderConfidenceChanged(confidence: DecoderConfidence) {
            i(TAG, "onDecoderConfidenceChanged : " + confidence)
            postEvent(ConfidenceChangedEvent(confidence))
        }


    }

    class TriggerListener : ITriggerEngineListener {

        override fun onCodewordReceived(codeword: Codeword?) {
            i(TAG, "onCodewordReceived - word=" + codeword?.codeword + " timestamp=" + codeword?.timestamp)
            i(TAG, "onCodewordReceived - lastCodeWord: " + lastCodeWord)

            var codewordDifference: Long? = null

            // Codewords below 150000 are timeline positions and are accepted only if they do not
            // go backward; with no baseline the difference is 0.
            if ((codeword?.codeword ?: 0L) < 150000 &&
                (codeword?.codeword ?: 0L) >= (lastCodeWord ?: 0L)
            ) {

                // Example: last 1000, new 1005 gives a difference of 5, and 1005 becomes the
                // baseline.
                codewordDifference = (codeword?.codeword ?: 0L) - (lastCodeWord ?: codeword?.codeword ?: 0L)
                lastCodeWord = codeword?.codeword
                lastCodeWordTime = codeword?.timestamp
                desync = false

                i(TAG, "onCodewordReceived - codewordDifference: " + codewordDifference)
            }

            // Reads as (not backward AND difference < 20) OR no show data. Last 1000, new 1030
            // gives 30, which fails, and new 900 fails as a rewind; both go to the else branch
            // unless `showDataResponse` is null. Show codewords skip the block above, so their
            // difference counts as 0.
            if ((codeword?.codeword ?: 0L) >= (lastCodeWord ?: 0L) && (codewordDifference ?: 0L) < 20 || showDataResponse == null) {
                killDelay?.let { cancelDelay(it) }
                // Each accepted codeword re-arms the watchdog; if none arrives within `timeDelay`
                // outside an ad, a desync is posted and `start()` reconnects.
                killDelay = delay(timeDelay) {
                    if (!inPub) {
                        promiseOnUi {
                            i(this, "desyncEvent: !inPub")
                            desync = true
                            postEvent(DesyncedEvent())
                        }
                        start()
                    }
                }

                codeword?.codeword?.let { cw ->
                    if (cw > 150000) {
                        // A new id resets the game and is flagged as new; the same id after
                        // `start(true)` posts one restart event; any other repeat posts a plain
                        // detection.
                        if (activeShowId != cw) {
                            activeShowId = cw
                            GameManager.reset()
                            promiseOnUi {
                                i(this, "activeShowId != cw - postEvent")
                                i(this, "testStart")
                                postEvent(ShowDetectedEvent(cw, true))
                            }
                        } else if (restart) {
                            restart = false
                            GameManager.reset()
                            promiseOnUi {
                                i(this, "activeShowId == cw - postEvent restart")
                                i(this, "testReStart")
                                postEvent(ShowDetectedEvent(cw, false, true))
                            }
                        } else {
                            promiseOnUi {
                                i(this, "activeShowId == cw - postEvent")
                                i(this, "testFalse")
                                postEvent(ShowDetectedEvent(cw, false))
                            }
                        }
                    }
                }
            } else {
                i(this, "onCodewordReceived - rewind or forward")
                // Dropping the baseline lets the next timeline codeword be accepted as a fresh
                // start.
                lastCodeWord = null
                killDelay?.let { cancelDelay(it) }
                promiseOnUi {
                    i(this, "desyncEvent: - rewind or forward")
                    desync = true
                    postEvent(DesyncedEvent(false))
                }
            }
        }
    }

    class EventListener : IEventEngineListener {
        override fun onEventEngineEvent(event: EventEngineEvent?) {
            i(TAG, "onEventEngineEvent - id=" + event?.id + " - timestamp=" + event?.timestamp)
            // Gap since the last accepted codeword; it is 0 when no codeword has been seen yet.
            val timeDifference =
                (event?.timestamp ?: 0L) - (lastCodeWordTime ?: event?.timestamp ?: 0L)

            i(this, "onEventEngineEvent - timeDifference: " + timeDifference)
            i(this, "onEventEngineEvent - lastCodeWordTime: " + lastCodeWordTime)
            i(this, "onEventEngineEvent - event?.timestamp: " + event?.timestamp)

            // Events are forwarded unless the id is null, or the gap reaches `timeDelay` for a
            // non-"P" event. Ad events therefore still update `inPub` after long silences. The
            // desync is posted once until an accepted codeword clears `desync`.
            if (!(event?.id == null) && !(timeDifference >= timeDelay && event?.id?.get(0) != 'P')) {
                promiseOnUi {
                    postEvent(IntrasonicEvent(event.id, event.timestamp.toDouble()))
                }
            } else if (!(event?.id == null) && timeDifference >= timeDelay && !desync) {
                promiseOnUi {
                    i(this, "desyncEvent: - timeDifference >= timeDelay")
                    desync = true
                    postEvent(DesyncedEvent())
                }
            }
        }
    }

    /**
     * Stores the data at once, but the event list, the engine registration and `start()` run later
     * on the UI thread.
     */
    fun processData(showId: Long, data: ShowDataResponse) {
        i(this, "EVENT : processData")
        showDataResponse = data
        promiseOnUi {
            var l = arrayListOf<IntrasonicEvent>()
            for (question in data.questions) {
                // When several questions have type 3, the last one in list order wins.
                if(question.questionType == 3) {
                    lastTricheurQuestionId = question.id
                    i(this, "lastTricheurQuestionId: ${lastTricheurQuestionId}")
                }
                GameManager.getUserAnswerByQuestionId(question.id)
                (0..3).forEach {
                    val offset = 3 - it
                    l.add(IntrasonicEvent("T-" + question.id + "-0-" + offset, (question.displayTimeCode - offset - 0.15)))
                }
                l.add(IntrasonicEvent("Q-" + question.id + "-0", question.displayTimeCode.toDouble()))
                // One event per second from display+1 through hide inclusive: with display 100 and
                // hide 103, `Q-id-3-1`, `-2` and `-3` fall at 101, 102 and 103. If hide is not
                // after display, none are added.
                var i = question.displayTimeCode + 1
                if(i <= question.hideTimeCode) {
                    do {
                        val offset = i - question.displayTimeCode
                        i(this, "add: Q-" + question.id + "-3-" + offset + ", offset: " + i.toDouble())
                        l.add(IntrasonicEvent("Q-" + question.id + "-3-" + offset, i.toDouble()))
                    } while(i++ < question.hideTimeCode)
                }
                l.add(IntrasonicEvent("Q-" + question.id + "-1", (question.hideTimeCode + 0.25)))
                // Types 0–2 get an event one second before results, and every type except 3 gets
                // the results event.
                if (question.questionType >= 0 && question.questionType <= 2) {
                    l.add(IntrasonicEvent("Q-" + question.id + "-4", (question.resultsTimeCode - 1.0)))
                }
                if(question.questionType != 3) {
                    l.add(IntrasonicEvent("Q-" + question.id + "-2", question.resultsTimeCode.toDouble()))
                }
            }
            // Ads are keyed by list position, with begin and end events 0.11 outside the ad's own
            // time codes.
            for (i in 0..data.advertisements.lastIndex) {
                val ad = data.advertisements[i]
                l.add(IntrasonicEvent("P-" + i + "-0", (ad.beginTimecode - 0.11)))
                l.add(IntrasonicEvent("P-" + i + "-1", (ad.endTimecode + 0.11)))
            }
            l.add(IntrasonicEvent("R", (data.gameResultTimeCode.toDouble())))
            i(this, "EVENT : R - " + data.gameResultTimeCode.toDouble())
            val json = Gson().toJson(IntrasonicEventsDefinitions(l))
            i("JSON", json)
            eventEngine.registerEventSequence(showId, json, 10000)
            // Setting the id before `start()` means this show's codeword is later reported as
            // already known, and `start()` also clears any pending `restart` flag.
            activeShowId = showId
            start()
        }
    }
}
