/*
 * Sends clicker code 7, which flips the card back to its front side.
 */
package ca.telvovik.leTricheur.dialog

import android.view.View

private class VersoViewFlipBackClick(private val verso: QuestionCard.VersoView) : (View) -> Unit {

    override fun invoke(it: View) {
        verso.clicker(7)
    }
}
