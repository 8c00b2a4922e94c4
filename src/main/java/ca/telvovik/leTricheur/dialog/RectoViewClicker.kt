/*
 * Applies a numeric front-side action to the shared question card, then posts UpdateAnswersEvent
 * for every code so listeners refresh.
 */
package ca.telvovik.leTricheur.dialog

import ca.dorbevan.core.extension.postEvent

private class RectoViewClicker(private val recto: QuestionCard.RectoView) : (Int) -> Unit {

    override fun invoke(it: Int) {
        // Codes 0 to 3 pick answers[code], code 4 flips, and any other code dismisses the card.
        when (it) {
            0, 1, 2, 3 -> {
                recto.questionCard.selectedAnswer = recto.questionCard.question?.answers?.get(it)
            }
            4 -> {
                recto.questionCard.flip()
            }
            else -> recto.questionCard.dismiss()
        }

        // An answer pick wipes any contestant pick, so the two choices are not both kept.
        if (recto.questionCard.selectedAnswer != null) {
            recto.questionCard.selectedContestant = null
        }

        postEvent(UpdateAnswersEvent())
    }
}
