/*
 * A WebView that forwards each size change to one optional listener, after the WebView has handled
 * it itself.
 */
package ca.dorbevan.core.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class BetterWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    private var onSizeChangedListener: OnSizeChangedListener? = null

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // The superclass runs first, so the listener is called only after the WebView has taken
        // its new size.
        super.onSizeChanged(w, h, ow, oh)
        onSizeChangedListener?.onSizeChanged(w, h, ow, oh)
    }

    fun setOnSizeChangedListener(onSizeChangedListener: OnSizeChangedListener) {
        this.onSizeChangedListener = onSizeChangedListener
    }

    interface OnSizeChangedListener {
        fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int)
    }
}
