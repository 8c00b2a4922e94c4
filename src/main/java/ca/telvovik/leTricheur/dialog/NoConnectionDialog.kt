/*
 * Shows the fragment_no_connection layout as a dialog with the HelpDialog theme. Back hands the
 * dialog to the hosting MainActivity's restartGame and consumes the key, so the dialog is not
 * simply cancelled. Tapping the sync button hides it behind a progress spinner. After delay(15000)
 * the button and spinner swap back, so the user can tap again.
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
import ca.dorbevan.core.extension.delay
import ca.dorbevan.core.extension.e
import ca.dorbevan.core.extension.onClick
import ca.dorbevan.core.extension.setVisibility
import ca.dorbevan.core.view.BetterTextView

class NoConnectionDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_no_connection, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = true
        // true for KEYCODE_BACK consumes both down and up events, and only the down event calls
        // restartGame, so one press restarts once.
        dialog.setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        (activity as MainActivity).restartGame(this)
                    }
                    true
                }
                else -> false
            }
        }

        this.view!!.findViewById<BetterTextView>(R.id.syncBtn).onClick {
            // Hiding the button blocks further taps until the delayed callback restores it.
            view.findViewById<BetterTextView>(R.id.syncBtn).setVisibility(false)
            view.findViewById<ProgressBar>(R.id.progress).setVisibility(true)
            delay(15000) {
                // The callback can run after the view is gone. view!! then throws, and the catch
                // logs the exception through e instead of letting it propagate.
                try {
                    this@NoConnectionDialog.view!!.findViewById<BetterTextView>(R.id.syncBtn).setVisibility(true)
                    this@NoConnectionDialog.view!!.findViewById<ProgressBar>(R.id.progress).setVisibility(false)
                } catch (ex: Exception) {
                    e("error in noConnection", ex)
                }
            }
        }
    }

    override fun getTheme() = R.style.HelpDialog

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
