/*
 * Turns a click into clicker code 3, which RectoViewClicker treats as the fourth answer slot.
 */
package ca.telvovik.leTricheur.dialog

import android.view.View

private class RectoViewAnswer4Click(private val recto: QuestionCard.RectoView) : (View) -> Unit {

    override fun invoke(it: View) {
        recto.clicker(3)
    }
}
