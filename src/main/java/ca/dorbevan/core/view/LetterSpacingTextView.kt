/*
 * Fakes letter spacing by putting a non-breaking space between each pair of characters and scaling
 * each inserted space horizontally. getText returns the unspaced text kept in originalText while
 * the view shows the spaced copy. Both setText and the spacing setter rebuild that copy.
 */
package ca.dorbevan.core.view

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ScaleXSpan
import android.util.AttributeSet
import android.widget.TextView

class LetterSpacingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BetterTextView(context, attrs) {
    object Spacing {
        val NORMAL = 0.0f
    }

    var spacing = 0f
        set(value) {
            field = value

            applySpacing(); }

    // No initial value is stored: the super constructor's setText has set it already.
    private var originalText: CharSequence? = null

    override fun setText(text: CharSequence, type: TextView.BufferType) {
        originalText = text

        applySpacing()
    }

    override fun getText(): CharSequence? {
        return this.originalText
    }

    private fun applySpacing() {
        if (originalText == null) return

        val builder = StringBuilder()

        for (i in 0 .. originalText!!.length - 1) {
            builder.append(originalText!![i])

            if (i+1 < originalText!!.length) {
                // A non-breaking space between characters; its width is scaled below
                builder.append("\u00A0")
            }
        }

        val finalText = SpannableString(builder.toString())
        if (builder.toString().length > 1) {
            // The inserted spaces sit at the odd indexes: "abc" becomes a, space, b, space, c,
            // with length 5 and spans at 1 and 3.
            for (i in 1..builder.toString().length - 1 step 2) {
                // With spacing 0 each space is scaled to 0.1 of its width, and spacing 9 gives its
                // full width.
                finalText.setSpan(ScaleXSpan(((spacing + 1) / 10)), i, i+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // This goes to super.setText because this class's own setText would store the spaced text
        // as originalText.
        super.setText(finalText, TextView.BufferType.SPANNABLE)
    }
}
