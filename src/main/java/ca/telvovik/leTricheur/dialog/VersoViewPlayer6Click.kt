/*
 * Sends clicker code 6, which selects contestantsAnswer[5] on the back side.
 */
package ca.telvovik.leTricheur.dialog

import android.view.View

private class VersoViewPlayer6Click(private val verso: QuestionCard.VersoView) : (View) -> Unit {

    override fun invoke(it: View) {
        verso.clicker(6)
    }
}
