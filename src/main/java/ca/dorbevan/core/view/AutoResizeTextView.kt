package ca.dorbevan.core.view

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue

class AutoResizeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BetterTextView(context, attrs) {
    private var mTextSize: Float = 0f
    private var mTestPaint: Paint? = null

    init {
        initialise()
    }

    private fun initialise() {
        mTestPaint = Paint()
        mTestPaint!!.set(this.paint)
        mTextSize = textSize
    }

    /*
     * Re size the font so the specified text fits in the text box
     * assuming the text box is the specified width.
     */
    private fun refitText(text: String, textWidth: Int) {
        if (textWidth > 0) {
            val availableWidth = textWidth - this.paddingLeft - this.paddingRight
            var tryBig = 100f
            var trySmall = 2f
            val threshold = 0.5f

            // Copy the view's current paint so that measuring uses the same typeface and flags as
            // the drawn text.
            mTestPaint!!.set(this.paint)

            // This is a binary search between 2 and 100 px that stops once the range is within
            // half a pixel. From a range of 98, that takes 8 halvings.
            while (tryBig - trySmall > threshold) {
                val trySize = (tryBig + trySmall) / 2
                mTestPaint!!.textSize = trySize

                // Text that exactly fills the width counts as too big, so trySmall only moves to
                // sizes that measured narrower.
                if (mTestPaint!!.measureText(text) >= availableWidth) {
                    tryBig = trySize
                } else {
                    trySmall = trySize
                }
            }
            // Ensure font size never goes beyond the set text size
            mTextSize = Math.min(mTextSize, trySmall)

            // Finally, set the scaled font size
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize)
        }
    }

    /**
     * This records the size as the upper bound for refitText. Because refitText also calls this,
     * each refit can only keep or lower the size.
     */
    override fun setTextSize(unit: Int, size: Float) {
        mTextSize = size
        super.setTextSize(unit, size)
    }

    /**
     * Runs on every text change with the current width. Before layout the width is 0, so refitText
     * does nothing.
     */
    override fun onTextChanged(text: CharSequence, start: Int, before: Int, after: Int) {
        refitText(text.toString(), this.width)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Only a width change affects fit, so height-only changes skip the refit.
        if (w != oldw) {
            refitText(this.text.toString(), w)
        }
    }
}
