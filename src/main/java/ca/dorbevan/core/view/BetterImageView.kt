/*
 * An ImageView that applies an optional color filter and alpha from XML. When it is resizable, it
 * takes the width it is given and derives the height from the drawable's aspect ratio. initView
 * reads the attributes during construction, and onMeasure checks the resizable flag on every
 * layout pass. An optional listener is told after each resized measurement.
 */
package ca.dorbevan.core.view

import android.content.Context
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import ca.dorbevan.core.R

open class BetterImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    private var resizable = false
    private var mResizableListener: ResizableFetchableImageViewListener? = null

    init {
        initView(attrs)
    }

    protected fun initView(attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.BetterImageView)

        // The hasValue checks keep the view's existing filter and alpha when the attributes are
        // absent, so the fallback values are never used.
        if (a.hasValue(R.styleable.BetterImageView_colorFilter)) {
            setColorFilter(a.getColor(R.styleable.BetterImageView_colorFilter, 0xffffffff.toInt()))
        }

        if (a.hasValue(R.styleable.BetterImageView_alpha)) {
            ViewCompat.setAlpha(this, a.getFloat(R.styleable.BetterImageView_alpha, 1f))
        }

        setResizable(a.getBoolean(R.styleable.BetterImageView_resizable, false))

        a.recycle()
    }

    fun setResizable(v: Boolean) {
        this.resizable = v
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (resizable) {
            val d = drawable

            if (d != null) {
                // ceil not round
                val width = View.MeasureSpec.getSize(widthMeasureSpec)
                // Example: a width of 200 with a 3x2 drawable gives 200*2/3 = 133.33, and ceil
                // makes it 134, so the image is never cut short by a pixel.
                val height = Math.ceil((width * d.intrinsicHeight.toFloat() / d.intrinsicWidth).toDouble()).toInt()
                setMeasuredDimension(width, height)

                // This fires on every resizable measure pass, not only when the size actually
                // changes.
                if (mResizableListener != null) {
                    mResizableListener!!.onResized()
                }

            } else {
                // With no drawable there is no ratio, so normal measuring is used.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    fun setResizableListener(resizableListener: ResizableFetchableImageViewListener) {
        this.mResizableListener = resizableListener
    }

    interface ResizableFetchableImageViewListener {
        fun onResized()
    }
}
