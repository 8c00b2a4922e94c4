/*
 * A TextView configured from XML with an optional FontManager typeface, optional HTML text and an
 * optional underline. AutoResizeTextView and LetterSpacingTextView both extend it and inherit this
 * setup. A null typeface name leaves the current font.
 */
package ca.dorbevan.core.view

import android.content.Context
import android.graphics.Paint
import android.text.Html
import android.util.AttributeSet
import android.widget.TextView
import ca.dorbevan.core.R
import ca.dorbevan.core.util.FontManager

open class BetterTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {

    init {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        attrs?.let {
            val a = context.obtainStyledAttributes(attrs, R.styleable.BetterTextView)

            // Only the font lookup is skipped in the layout editor; HTML text and underline still
            // apply there.
            if (!isInEditMode) {
                setTypefaceName(a.getString(R.styleable.BetterTextView_typefaceName))
            }

            a.getString(R.styleable.BetterTextView_htmlText)?.let {
                // Subclasses that override setText, such as LetterSpacingTextView, receive this
                // parsed text.
                this.text = Html.fromHtml(it)
            }

            val underlined = a.getBoolean(R.styleable.BetterTextView_underlined, false)
            // OR adds the underline bit and keeps the existing paint flags.
            if (underlined) {
                this.paintFlags = this.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }

            a.recycle()
        }
    }

    fun setTypefaceName(name: String?) {
        name?.let {
            val tf = FontManager.getByName(it)

            this.typeface = tf
        }
    }
}
