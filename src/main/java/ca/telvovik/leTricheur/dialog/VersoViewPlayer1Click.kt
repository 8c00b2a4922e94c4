/*
 * Sends clicker code 1, which selects contestantsAnswer[0] on the back side.
 */
package ca.telvovik.leTricheur.dialog

import android.view.View

private class VersoViewPlayer1Click(private val verso: QuestionCard.VersoView) : (View) -> Unit {

    override fun invoke(it: View) {
        verso.clicker(1)
    }
}
