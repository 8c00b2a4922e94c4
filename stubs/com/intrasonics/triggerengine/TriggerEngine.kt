// Stand-in for the Intrasonics decoder SDK's trigger engine: hands on each codeword heard.
package com.intrasonics.triggerengine

interface ITriggerEngine

interface ITriggerEngineListener {
    fun onCodewordReceived(codeword: Codeword?)
}

/** A codeword heard, at [timestamp] in SystemClock.uptimeMillis() ms. */
class Codeword(val codeword: Long, val timestamp: Long) {
    override fun toString() = "Codeword($codeword @ $timestamp)"
}
