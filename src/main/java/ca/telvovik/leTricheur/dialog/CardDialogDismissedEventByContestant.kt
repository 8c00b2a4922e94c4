/*
 * Pairs a nullable question with a nullable selected contestant answer as one data-class event
 * value.
 */
package ca.telvovik.leTricheur.dialog

import ca.telvovik.leTricheur.data.model.ContestantsAnswer
import ca.telvovik.leTricheur.data.model.Question

data class CardDialogDismissedEventByContestant(val question: Question?, val selectedContestant:ContestantsAnswer?)
