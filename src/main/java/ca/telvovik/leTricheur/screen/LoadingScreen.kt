/*
 * Splash screen that inflates the loading layout and, after a delay once its view is created,
 * switches to AccueilScreen.
 */
package ca.telvovik.leTricheur.screen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import ca.telvovik.leTricheur.MainActivity
import ca.telvovik.leTricheur.R
import ca.dorbevan.core.BaseScreen
import ca.dorbevan.core.extension.delay

class LoadingScreen : BaseScreen<MainActivity>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_loading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each view creation schedules its own switch, so a recreated view queues one more
        // showScreen call.
        delay(1000) {
            showScreen(AccueilScreen::class)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
