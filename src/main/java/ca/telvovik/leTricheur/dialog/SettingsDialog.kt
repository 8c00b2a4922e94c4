/*
 * Lets the user turn notifications on or off. The switch starts from
 * AppSettings.notificationsEnabled, and each change is logged and written back to that setting.
 * Tapping the label toggles the switch, and the close icon dismisses the dialog.
 */
package ca.telvovik.leTricheur.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView

import ca.telvovik.leTricheur.AppSettings
import ca.telvovik.leTricheur.R
import ca.dorbevan.core.extension.i
import ca.dorbevan.core.extension.onClick
import ca.dorbevan.core.view.BetterTextView

class SettingsDialog: DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.apply {
            val switch = view.findViewById<SwitchCompat>(R.id.notifSwitch)
            // The stored value is applied before the listener is attached, so setting the initial
            // state neither logs nor writes the setting back.
            switch.isChecked = AppSettings.notificationsEnabled
            switch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, checked: Boolean) {
                    this@SettingsDialog.i("switch notification: $checked")

                    AppSettings.notificationsEnabled = checked
                }
            })

            view.findViewById<BetterTextView>(R.id.notifLabel).onClick {
                // toggle() changes the checked state and so fires the listener above, which saves
                // the new value the same way a direct tap on the switch would.
                view.findViewById<SwitchCompat>(R.id.notifSwitch).toggle()
            }

            view.findViewById<ImageView>(R.id.close).onClick {
                dismiss()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getTheme(): Int {
        return R.style.HelpDialog
    }


}
