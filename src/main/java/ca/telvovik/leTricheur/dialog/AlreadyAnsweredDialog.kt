/*
 * Shows the fragment_already_answered layout as a dialog in the CustomDialog style. Tapping
 * continue posts an AlreadyAnsweredDialogEvent with true and closes the dialog, while the back key
 * asks MainActivity to restart the game instead.
 */
package ca.telvovik.leTricheur.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ca.telvovik.leTricheur.MainActivity
import ca.telvovik.leTricheur.R
import ca.dorbevan.core.extension.onClick
import ca.dorbevan.core.extension.postEvent
import ca.dorbevan.core.view.BetterTextView

class AlreadyAnsweredDialog : DialogFragment() {
    override fun getTheme(): Int {
        return R.style.CustomDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_already_answered, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = true

        // Back key events are consumed on both down and up, so the default cancel never runs.
        // restartGame fires only on down, which makes it once per press.
        dialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    (activity as MainActivity).restartGame(this)
                }
                true
            } else {
                false
            }
        }
        view.findViewById<BetterTextView>(R.id.continueBtn).onClick {
            postEvent(AlreadyAnsweredDialogEvent(true))
            dismiss()
        }
    }
}
