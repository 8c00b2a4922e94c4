/*
 * Home screen reached after loading, shown with the toolbar hidden. Its play button first goes
 * through the activity's permission check, then posts the PLAY_NOW tracking event and moves to
 * ConnectionScreen. Back on this screen finishes the activity instead of going to an earlier
 * screen.
 */
package ca.telvovik.leTricheur.screen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import ca.telvovik.leTricheur.MainActivity
import ca.telvovik.leTricheur.R
import ca.telvovik.leTricheur.event.TrackEventEvent
import ca.dorbevan.core.BaseScreen
import ca.dorbevan.core.extension.i
import ca.dorbevan.core.extension.onClick
import ca.dorbevan.core.extension.postEvent
import ca.dorbevan.core.view.BetterTextView

class AccueilScreen : BaseScreen<MainActivity>() {

    override fun shouldShowToolBar() = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_accueil, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity.hideToolbar()

        i(this, "accueilScreen")

        view.findViewById<BetterTextView>(R.id.playNowButton).onClick {
            // Tracking and navigation sit inside the callback handed to checkPermission, so
            // neither runs straight from the tap.
            mainActivity.checkPermission {
                postEvent(TrackEventEvent.PLAY_NOW)
                showScreen(ConnectionScreen::class)
            }
        }

    }

    override fun doBack(): Boolean {
        mainActivity.finish()
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
