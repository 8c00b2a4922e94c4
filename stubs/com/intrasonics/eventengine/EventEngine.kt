// Stand-in for the Intrasonics decoder SDK's event engine: fires registered show events as the
// show's timeline (heard through timeline codewords) reaches them.
package com.intrasonics.eventengine

interface IEventEngine {
    /** [json] is {"events":[{"id":"Q-12-0","time":100.0}, ...]}, times in seconds of the show; an
     *  event more than [n] ms behind the timeline when it is reached is passed over. */
    fun registerEventSequence(showId: Long, json: String, n: Int)
}

interface IEventEngineListener {
    fun onEventEngineEvent(event: EventEngineEvent?)
}

/** An event that came due, fired at [timestamp] in SystemClock.uptimeMillis() ms. */
class EventEngineEvent(val id: String, val timestamp: Long) {
    override fun toString() = "EventEngineEvent($id @ $timestamp)"
}
