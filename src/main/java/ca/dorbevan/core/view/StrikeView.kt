/*
 * View that draws one anti-aliased orange diagonal across its measured bounds as a strike-through.
 * The stroke width comes from a dimension resource.
 */
package ca.dorbevan.core.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import ca.dorbevan.core.R

class StrikeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var paint : Paint
    init {
        // Without this call, a plain View may skip onDraw and draw no line.
        setWillNotDraw(false)
        paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.color = 0xFFFF8D00.toInt()
        paint.strokeWidth = context.resources.getDimension(R.dimen.dealsadap_originalPrice_strokesize)
        paint.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val x = measuredWidth.toFloat()
        val y = measuredHeight.toFloat()

        // Runs from the top-right corner (width, 0) to the bottom-left corner (0, height).
        canvas.drawLine(x, 0f, 0f, y, paint)
    }
}
