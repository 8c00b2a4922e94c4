/*
 * Holds one recorded answer: the chosen id, whether it was right, and its type.
 */
package ca.telvovik.leTricheur.data

data class UserAnswer(val id: Int, val right: Boolean, val type: AnswerType)
