/*
 * Click handler that reports player 3 to the given VersoView's clicker.
 */
package ca.telvovik.leTricheur.dialog

import android.view.View

internal class VersoViewPlayer3Click(private val view: QuestionCard.VersoView) : Function1<View, Unit> {

    override fun invoke(it: View) {
        view.clicker(3)
    }
}
