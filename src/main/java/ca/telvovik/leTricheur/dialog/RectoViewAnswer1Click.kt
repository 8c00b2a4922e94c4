/*
 * Turns a click into clicker code 0, which RectoViewClicker treats as the first answer slot.
 */
package ca.telvovik.leTricheur.dialog

import android.view.View

private class RectoViewAnswer1Click(private val recto: QuestionCard.RectoView) : (View) -> Unit {

    override fun invoke(it: View) {
        recto.clicker(0)
    }
}
