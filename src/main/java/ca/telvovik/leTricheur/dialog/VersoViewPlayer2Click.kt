/*
 * Click handler that reports player 2 to the given VersoView's clicker.
 */
package ca.telvovik.leTricheur.dialog

import android.view.View

internal class VersoViewPlayer2Click(private val view: QuestionCard.VersoView) : Function1<View, Unit> {

    override fun invoke(it: View) {
        view.clicker(2)
    }
}
