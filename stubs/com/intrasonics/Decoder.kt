// Stand-in for the Intrasonics decoder SDK's Decoder (com.intrasonics.Decoder): listens for
// inaudible audio codewords and drives the trigger and event engines. In place of a microphone,
// hear(codeword) makes it hear one. Codewords under 150000 are seconds of the show's timeline;
// codewords over 150000 are show ids.
package com.intrasonics

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intrasonics.eventengine.EventEngineEvent
import com.intrasonics.eventengine.IEventEngine
import com.intrasonics.eventengine.IEventEngineListener
import com.intrasonics.triggerengine.Codeword
import com.intrasonics.triggerengine.ITriggerEngine
import com.intrasonics.triggerengine.ITriggerEngineListener
import java.util.Date
import kotlin.math.ceil

class Decoder private constructor() {
    private var context: Context? = null
    private var token: String? = null
    private val listeners = LinkedHashSet<DecoderListener>()
    @Volatile private var triggerListener: ITriggerEngineListener? = null
    @Volatile private var eventListener: IEventEngineListener? = null
    private var decoding = false
    private var confidence = DecoderConfidence.NONE

    /** A registered event sequence, sorted by time; events before [next] have fired or passed, an
     *  event more than [lateMs] behind the timeline (joining mid-show) passing unfired. */
    private class Sequence(val events: List<Pair<String, Double>>, val lateMs: Int) { var next = 0 }
    private val sequences = HashMap<Long, Sequence>()
    private var latestShow: Long? = null
    private var selectedShow: Long? = null
    private var timelineWord: Long? = null // last timeline codeword heard, in show seconds
    private var heardAt = 0L               // uptimeMillis when it was heard

    private var mainHandler: Handler? = null
    private val handler: Handler
        get() = mainHandler?.takeIf { it.looper == Looper.getMainLooper() }
            ?: Handler(Looper.getMainLooper()).also { mainHandler = it }
    private val tick = Runnable { fireDueEvents() }

    private val triggerEngine = object : ITriggerEngine {}
    private val eventEngine = object : IEventEngine {
        override fun registerEventSequence(showId: Long, json: String, n: Int) {
            val events = Gson().fromJson(json, JsonObject::class.java).getAsJsonArray("events")
                .map { it.asJsonObject.let { e -> e["id"].asString to e["time"].asDouble } }
                .sortedBy { it.second }
            onMain {
                sequences[showId] = Sequence(events, n)
                latestShow = showId
                fireDueEvents()
            }
        }
    }

    fun setApplicationContext(context: Context) { this.context = context }

    fun registerListener(listener: DecoderListener) = onMain { listeners += listener }

    fun setToken(token: String) { this.token = token }

    /** Connects [listener] to the engine of [engineClass] (one listener per engine) and returns it. */
    fun connectEngineListener(listener: Any?, engineClass: Class<*>): Any = when (engineClass) {
        ITriggerEngine::class.java -> triggerEngine.also { triggerListener = listener as ITriggerEngineListener? }
        IEventEngine::class.java -> eventEngine.also { eventListener = listener as IEventEngineListener? }
        else -> throw IllegalArgumentException("No engine $engineClass")
    }

    fun disconnectFromEngine(listener: Any?, engine: Any?) {
        if (engine === triggerEngine && listener === triggerListener) triggerListener = null
        if (engine === eventEngine && listener === eventListener) eventListener = null
    }

    fun startDecoding() = onMain {
        if (decoding) return@onMain
        if (context == null || token == null) {
            listeners.toList().forEach { it.onDecoderFailed("No application context or token", Date()) }
            return@onMain
        }
        decoding = true
        listeners.toList().forEach { it.onDecoderStartedListening() }
        fireDueEvents()
    }

    fun stopDecoding() = onMain {
        if (!decoding) return@onMain
        decoding = false
        handler.removeCallbacks(tick)
        setConfidence(DecoderConfidence.NONE)
        listeners.toList().forEach { it.onDecoderIdle() }
    }

    /** The decoder's input: makes it hear [codeword] now (ignored unless decoding). */
    fun hear(codeword: Long) = onMain {
        if (!decoding) return@onMain
        val now = SystemClock.uptimeMillis()
        setConfidence(DecoderConfidence.values()[minOf(confidence.ordinal + 1, DecoderConfidence.HIGH.ordinal)])
        triggerListener?.onCodewordReceived(Codeword(codeword, now))
        if (codeword > SHOW_IDS) {
            // Another show's timeline has nothing to do with the one heard so far.
            if (selectedShow != null && selectedShow != codeword) timelineWord = null
            selectedShow = codeword
        } else if (codeword < SHOW_IDS) {
            val last = timelineWord
            if (last != null && codeword < last) active()?.let { seq ->
                // Rewound: events after the codeword's time may fire again.
                val after = seq.events.indexOfFirst { it.second > codeword }
                seq.next = minOf(seq.next, if (after < 0) seq.events.size else after)
            }
            timelineWord = codeword
            heardAt = now
        }
        fireDueEvents()
    }

    private fun active() = sequences[selectedShow ?: latestShow]

    /** Fires, in time order, every event of the active show that the timeline has reached, then
     *  schedules the next one. Show position = last timeline codeword + time since it was heard. */
    private fun fireDueEvents() {
        handler.removeCallbacks(tick)
        while (decoding) {
            val word = timelineWord ?: return
            val seq = active() ?: return
            val (id, time) = seq.events.getOrNull(seq.next) ?: return
            val now = SystemClock.uptimeMillis()
            val dueIn = ceil((time - word) * 1000 - (now - heardAt)).toLong()
            if (dueIn > 0) {
                handler.postDelayed(tick, dueIn)
                return
            }
            seq.next++
            if (-dueIn <= seq.lateMs) eventListener?.onEventEngineEvent(EventEngineEvent(id, now))
        }
    }

    private fun setConfidence(level: DecoderConfidence) {
        if (level == confidence) return
        confidence = level
        listeners.toList().forEach { it.onDecoderConfidenceChanged(level) }
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    companion object {
        private const val SHOW_IDS = 150000L
        private val instance = Decoder()

        @JvmStatic
        fun getInstance(): Decoder = instance
    }
}
