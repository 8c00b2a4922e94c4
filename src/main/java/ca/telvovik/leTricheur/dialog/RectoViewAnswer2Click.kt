/*
 * Turns a click into clicker code 1, which RectoViewClicker treats as the second answer slot.
 */
package ca.telvovik.leTricheur.dialog

import android.view.View

private class RectoViewAnswer2Click(private val recto: QuestionCard.RectoView) : (View) -> Unit {

    override fun invoke(it: View) {
        recto.clicker(1)
    }
}
