/*
 * Event data: the question and the selected contestant's public vote, both possibly null.
 */
package ca.telvovik.leTricheur.dialog

import ca.telvovik.leTricheur.data.model.PublicVote
import ca.telvovik.leTricheur.data.model.Question

data class TricheurDialogDismissedEvent(val question: Question?, val selectedContestant: PublicVote?)
