/*
 * Shows text in a TextView, or hides it along with an optional companion view.
 */
package ca.dorbevan.core.extension

import android.view.View
import android.widget.TextView

fun TextView.setTextOrHide(text: String?, view: View? = null) {
    // The literal "null", in any case, is treated as no text.
    if (text.isNullOrBlank() || text.equals("null", true)) {
        visibility = View.GONE
        view?.visibility = View.GONE
    } else {
        visibility = View.VISIBLE
        view?.visibility = View.VISIBLE
        setText(text)
    }
}
