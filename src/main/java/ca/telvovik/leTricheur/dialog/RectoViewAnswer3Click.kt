/*
 * Turns a click into clicker code 2, which RectoViewClicker treats as the third answer slot.
 */
package ca.telvovik.leTricheur.dialog

import android.view.View

private class RectoViewAnswer3Click(private val recto: QuestionCard.RectoView) : (View) -> Unit {

    override fun invoke(it: View) {
        recto.clicker(2)
    }
}
