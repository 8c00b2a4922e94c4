/*
 * Screen that starts the sync and follows connectivity while it is visible. When its view is
 * created it shows the toolbar and calls SyncManager.start with the activity's restart value. If
 * the device is offline it also vibrates, shows a NoConnectionDialog and hides the progress bar.
 * It registers for events in onResume and unregisters in onPause, so ConnectionUpdateEvent reaches
 * onEvent only while the screen is resumed. onEvent toggles the dialog and progress bar, and
 * noConnectionDialog being non-null is the only record that a dialog is up. Back pops to the root
 * screen.
 */
package ca.telvovik.leTricheur.screen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import ca.telvovik.leTricheur.MainActivity
import ca.telvovik.leTricheur.R
import ca.telvovik.leTricheur.dialog.NoConnectionDialog
import ca.telvovik.leTricheur.receiver.ConnectionChangedReceiver
import ca.telvovik.leTricheur.sync.SyncManager
import ca.dorbevan.core.BaseScreen
import ca.dorbevan.core.extension.i
import ca.dorbevan.core.extension.isConnected
import ca.dorbevan.core.extension.onClick
import ca.dorbevan.core.extension.registerForEvents
import ca.dorbevan.core.extension.showDialog
import ca.dorbevan.core.extension.unregisterForEvents
import ca.dorbevan.core.view.BetterTextView

class ConnectionScreen : BaseScreen<MainActivity>() {

    /**
     * Set whenever a no-connection dialog is shown, and reset to null once it is dismissed on
     * reconnection.
     */
    var noConnectionDialog: NoConnectionDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_connection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity.showToolbar()
        view.findViewById<BetterTextView>(R.id.title).onClick { }
        SyncManager.start(mainActivity.restart);
        // The offline check at start fills noConnectionDialog, so a later connected event can
        // dismiss this first dialog too.
        if (!context.isConnected()) {
            noConnectionDialog = NoConnectionDialog()
            mainActivity.vibrate()
            showDialog(noConnectionDialog!!)
            view.findViewById<ProgressBar>(R.id.loadingProgress).visibility = View.GONE
        }
    }

    /**
     * Only changes of state act. Connected with a dialog up dismisses it and shows the progress
     * bar again. Connected with no dialog, or disconnected with one already up, does nothing, so
     * repeated broadcasts never stack dialogs.
     */
    fun onEvent(event: ConnectionChangedReceiver.ConnectionUpdateEvent) {
        i(this, "Connected=${event.isConnected}")
        if (event.isConnected && noConnectionDialog != null) {
            mainActivity.vibrate()
            noConnectionDialog?.dismiss()
            // Clearing the field lets a later disconnection show a new dialog.
            noConnectionDialog = null
            view!!.findViewById<ProgressBar>(R.id.loadingProgress).visibility = View.VISIBLE

        } else if (!event.isConnected && noConnectionDialog == null) {
            // A disconnection shows the dialog unless one is already up.
            noConnectionDialog = NoConnectionDialog()
            mainActivity.vibrate()
            showDialog(noConnectionDialog!!)
            view!!.findViewById<ProgressBar>(R.id.loadingProgress).visibility = View.GONE
        }
    }

    override fun doBack(): Boolean {
        mainActivity.popToRoot()
        return true
    }

    override fun onResume() {
        super.onResume()
        i(this, "registerForEvents")
        registerForEvents()
    }

    override fun onPause() {
        super.onPause()
        unregisterForEvents()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
