/*
 * Applies a numeric back-side action to the question card, then posts UpdateAnswersEvent; unlike
 * the front side, unknown codes change nothing.
 */
package ca.telvovik.leTricheur.dialog

import ca.dorbevan.core.extension.postEvent

private class VersoViewClicker(private val verso: QuestionCard.VersoView) : (Int) -> Unit {

    override fun invoke(it: Int) {
        when (it) {
            // Codes are one-based, so code 1 reads contestantsAnswer[0].
            1, 2, 3, 4, 5, 6 -> {
                verso.questionCard.selectedContestant = verso.questionCard.question?.contestantsAnswer?.get(it - 1)
            }
            7 -> {
                verso.questionCard.flipBack()
            }
        }

        // A contestant pick clears any answer pick.
        if (verso.questionCard.selectedContestant != null) {
            verso.questionCard.selectedAnswer = null
        }

        postEvent(UpdateAnswersEvent())
    }
}
