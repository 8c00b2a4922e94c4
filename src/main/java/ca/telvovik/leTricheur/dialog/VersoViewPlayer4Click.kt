/*
 * Sends clicker code 4, which selects contestantsAnswer[3] on the back side.
 */
package ca.telvovik.leTricheur.dialog

import android.view.View

private class VersoViewPlayer4Click(private val verso: QuestionCard.VersoView) : (View) -> Unit {

    override fun invoke(it: View) {
        verso.clicker(4)
    }
}
