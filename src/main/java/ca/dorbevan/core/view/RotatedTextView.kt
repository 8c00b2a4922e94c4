/*
 * Text view whose whole drawing is turned by a stored angle in degrees. setAngle stores the angle
 * and invalidates, so the next onDraw applies it.
 */
package ca.dorbevan.core.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

class RotatedTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BetterTextView(context, attrs) {

    private var angle: Float = 0f

    override fun onDraw(canvas: Canvas) {
        // Rotating before super.onDraw turns the text around the view's centre, for example (50,
        // 20) in a 100×40 view.
        canvas.rotate(angle, (measuredWidth / 2).toFloat(), (measuredHeight / 2).toFloat())
        super.onDraw(canvas)
    }

    private fun getAngle(): Float {
        return angle
    }

    fun setAngle(degrees: Float) {
        angle = degrees
        this.invalidate()
    }
}
