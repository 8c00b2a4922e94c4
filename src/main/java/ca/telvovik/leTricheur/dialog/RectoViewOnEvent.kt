/*
 * Sets the front side's wait title to a time-over message when nothing was chosen, and to a
 * thank-you message otherwise.
 */
package ca.telvovik.leTricheur.dialog

import ca.telvovik.leTricheur.R
import ca.dorbevan.core.extension.e
import ca.dorbevan.core.view.BetterTextView

internal class RectoViewOnEvent(private val recto: QuestionCard.RectoView) : () -> Unit {

    override fun invoke() {
        try {
            recto.view!!.findViewById<BetterTextView>(R.id.pleaseWaitTitle).setText(if (recto.questionCard.selectedContestant == null && recto.questionCard.selectedAnswer == null) {
                recto.getString(R.string.time_over)
            } else {
                recto.getString(R.string.thank_you)
            })
        } catch (exception: Exception) {
            // A null view makes view!! throw; this catch logs it and leaves the title unchanged.
            recto.e("error for recto card", exception)
        }
    }
}
