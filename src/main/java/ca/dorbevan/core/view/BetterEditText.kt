/*
 * An EditText that takes its typeface from a typefaceName XML attribute looked up by FontManager.
 * It also tells an optional callback when the Back key is released before the input method sees
 * it. A null name leaves the typeface as it is.
 */
package ca.dorbevan.core.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText
import ca.dorbevan.core.R
import ca.dorbevan.core.util.FontManager

class BetterEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs) {
    private var onBackKeyPress: ((BetterEditText) -> Unit)? = null

    init {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // Skipped in the layout editor and when there are no XML attributes, so those views keep
        // the default typeface.
        if (!isInEditMode && attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.BetterEditText)

            setTypefaceName(a.getString(R.styleable.BetterEditText_typefaceName))

            a.recycle()
        }
    }

    fun setTypefaceName(name: String?) {
        name?.let {
            val tf = FontManager.getByName(it)

            this.typeface = tf
        }
    }

    fun setOnBackKeyPress(onBackKeyPress: ((BetterEditText)->Unit)?) {
        this.onBackKeyPress = onBackKeyPress
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            onBackKeyPress?.invoke(this)
        }

        // The callback does not consume the key; the superclass still handles it, for example to
        // close the keyboard.
        return super.onKeyPreIme(keyCode, event)
    }
}
