/*
 * Serializable pairing of a contestant id with a nullable correctness flag.
 */
package ca.telvovik.leTricheur.data.model

import java.io.Serializable

data class ContestantsAnswer(
    val contestantId: Int?,
    val rightAnswer: Boolean?
): Serializable
