/*
 * Serializable answer option with an id, text and a nullable correctness flag.
 */
package ca.telvovik.leTricheur.data.model

import java.io.Serializable

data class Answer(var id: Int?,
                  var answer: String?,
                  var rightAnswer: Boolean?): Serializable
