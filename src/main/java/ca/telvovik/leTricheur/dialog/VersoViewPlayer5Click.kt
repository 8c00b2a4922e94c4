/*
 * Sends clicker code 5, which selects contestantsAnswer[4] on the back side.
 */
package ca.telvovik.leTricheur.dialog

import android.view.View

private class VersoViewPlayer5Click(private val verso: QuestionCard.VersoView) : (View) -> Unit {

    override fun invoke(it: View) {
        verso.clicker(5)
    }
}
