// Stand-in for the Intrasonics decoder SDK: the decoder's state callbacks and confidence levels.
package com.intrasonics

import java.util.Date

interface DecoderListener {
    fun onDecoderIdle()
    fun onDecoderStartedListening()
    fun onDecoderFailed(message: String?, date: Date?)
    fun onDecoderConfidenceChanged(confidence: DecoderConfidence)
}

/** How sure the decoder is that it is hearing codes: rises with each codeword heard. */
enum class DecoderConfidence { NONE, LOW, MEDIUM, HIGH }
