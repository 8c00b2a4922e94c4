/*
 * Shows the fragment_help layout in a dialog with the HelpDialog theme, and closes it when the
 * close image is tapped.
 */
package ca.telvovik.leTricheur.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import ca.telvovik.leTricheur.R
import ca.dorbevan.core.extension.onClick

class HelpDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The two-argument inflate attaches to container when it is non-null and then returns
        // container.
        return inflater.inflate(R.layout.fragment_help, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<ImageView>(R.id.close).onClick {
            // dismiss() closes the dialog and removes this fragment.
            dismiss()
        }
    }

    override fun getTheme() = R.style.HelpDialog

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
