/*
 * Mirrors the front side on the back: the pleaseWaitTitle2 label reads time over when neither an
 * answer nor a contestant is set, and thank you otherwise.
 */
package ca.telvovik.leTricheur.dialog

import ca.telvovik.leTricheur.R
import ca.dorbevan.core.extension.e
import ca.dorbevan.core.view.BetterTextView

internal class VersoViewOnEvent(private val verso: QuestionCard.VersoView) : () -> Unit {

    override fun invoke() {
        try {
            verso.view!!.findViewById<BetterTextView>(R.id.pleaseWaitTitle2).setText(if (verso.questionCard.selectedAnswer == null && verso.questionCard.selectedContestant == null) {
                verso.getString(R.string.time_over)
            } else {
                verso.getString(R.string.thank_you)
            })
        } catch (exception: Exception) {
            // Failures, including a null view at view!!, are logged instead of thrown.
            verso.e("error for verso card", exception)
        }
    }
}
