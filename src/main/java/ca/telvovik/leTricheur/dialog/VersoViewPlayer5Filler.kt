/*
 * Fills the fifth player row with a contestant's full name and remote image, then makes the row
 * visible, as an RxJava Action1.
 */
package ca.telvovik.leTricheur.dialog

import android.view.View
import android.widget.LinearLayout
import ca.telvovik.leTricheur.R
import ca.telvovik.leTricheur.data.model.Contestant
import ca.dorbevan.core.extension.setRemoteImage
import ca.dorbevan.core.extension.setVisibility
import ca.dorbevan.core.view.BetterImageView
import ca.dorbevan.core.view.BetterTextView
import rx.functions.Action1

private class VersoViewPlayer5Filler(private val view: View) : Action1<Contestant?> {

    override fun call(contestant: Contestant?) {
        view.findViewById<BetterTextView>(R.id.player5Label).text = contestant?.fullName
        view.findViewById<BetterImageView>(R.id.player5ic).setRemoteImage(contestant?.imgUrl)
        // Visibility is turned on for a null contestant too, whose fields then arrive as null.
        view.findViewById<LinearLayout>(R.id.player5).setVisibility(true)
    }
}
