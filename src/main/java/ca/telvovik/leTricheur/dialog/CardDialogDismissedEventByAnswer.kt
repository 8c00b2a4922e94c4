/*
 * Pairs a nullable question with a nullable selected answer as one data-class event value.
 */
package ca.telvovik.leTricheur.dialog

import ca.telvovik.leTricheur.data.model.Answer
import ca.telvovik.leTricheur.data.model.Question

data class CardDialogDismissedEventByAnswer(val question: Question?, val selectedAnswer:Answer?)
