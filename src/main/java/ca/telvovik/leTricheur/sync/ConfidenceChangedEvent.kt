/*
 * Immutable event holding one DecoderConfidence value, compared by value.
 */
package ca.telvovik.leTricheur.sync

import com.intrasonics.DecoderConfidence

data class ConfidenceChangedEvent(val confidence: DecoderConfidence)
