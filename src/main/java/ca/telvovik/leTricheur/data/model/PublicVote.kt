/*
 * Serializable pairing of a contestant id with a nullable integer stats value.
 */
package ca.telvovik.leTricheur.data.model

import java.io.Serializable

data class PublicVote(
    val contestantId: Int?,
    val stats: Int?
): Serializable
