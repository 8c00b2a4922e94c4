package ca.telvovik.leTricheur.dialog

import android.view.View

/**
 * Click listener that forwards index 0, choosing the first answer.
 */
private class RectoViewOnViewCreated1(private val recto: QuestionCard.RectoView) : (View) -> Unit {

    override fun invoke(it: View) {
        recto.clicker(0)
    }
}
