/*
 * Sends clicker code 4, which flips the card to its back side.
 */
package ca.telvovik.leTricheur.dialog

import android.view.View

private class RectoViewFlipClick(private val recto: QuestionCard.RectoView) : (View) -> Unit {

    override fun invoke(it: View) {
        recto.clicker(4)
    }
}
