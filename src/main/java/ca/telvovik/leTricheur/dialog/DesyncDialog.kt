/*
 * Shows the fragment_desync layout as a dialog with the HelpDialog theme. Pressing back hands this
 * dialog to the hosting MainActivity's restartGame. Tapping the sync button swaps the button for a
 * progress spinner.
 */
package ca.telvovik.leTricheur.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import ca.telvovik.leTricheur.MainActivity
import ca.telvovik.leTricheur.R
import ca.dorbevan.core.extension.onClick
import ca.dorbevan.core.extension.setVisibility
import ca.dorbevan.core.view.BetterTextView

class DesyncDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The two-argument inflate attaches the layout to container when container is non-null,
        // and then returns container rather than the inflated layout.
        return inflater.inflate(R.layout.fragment_desync, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = true
        // Returning true for KEYCODE_BACK consumes both its down and up events, so the default
        // cancel never runs even though isCancelable is true.
        dialog.setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // Only the down event calls restartGame, so one press restarts once.
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        (activity as MainActivity).restartGame(this)
                    }
                    true
                }
                else -> false
            }
        }

        this.view!!.findViewById<BetterTextView>(R.id.syncBtn).onClick {
            // Hiding the button while the spinner shows blocks repeated taps, and nothing here
            // shows the button again.
            view.findViewById<BetterTextView>(R.id.syncBtn).setVisibility(false)
            view.findViewById<ProgressBar>(R.id.progress).setVisibility(true)
        }
    }

    override fun getTheme(): Int = R.style.HelpDialog

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
