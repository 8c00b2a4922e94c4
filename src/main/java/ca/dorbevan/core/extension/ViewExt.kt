/*
 * Kotlin shortcuts for View: click handlers, typed lookup, visibility, layout params, saturation
 * and rendering to a bitmap.
 */
package ca.dorbevan.core.extension

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.support.v4.view.ViewCompat
import android.view.View
import android.view.ViewGroup

fun View.onClick(refId: Int, func: View.() -> Unit) {
    // Does nothing when no view with refId exists.
    findViewById<View?>(refId)?.onClick(func)
}

fun View.onClick(func: View.() -> Unit) {
    setOnClickListener { func() }
}

fun <T : View> View.find(refId: Int): T? {
    // T is not checked against the found view here; a wrong type surfaces where the result is
    // used.
    return findViewById<View?>(refId) as T?
}

fun View.setCompatAlpha(alpha: Float) {
    ViewCompat.setAlpha(this, alpha)
}

fun View.setVisibility(value: Boolean) {
    visibility = if (value) View.VISIBLE else View.GONE
}

fun View.dip(dp: Float) = context.dip(dp)

fun View.layoutParams(w: Int, h: Int) {
    layoutParams = ViewGroup.LayoutParams(w, h)
}

/**
 * Applies the saturation matrix through a hardware layer paint: 0 gives grayscale and 1 leaves
 * colors unchanged.
 */
fun View.setSaturation(saturation: Float) {
    val paint = Paint()
    val cm = ColorMatrix()
    cm.setSaturation(saturation)
    paint.colorFilter = ColorMatrixColorFilter(cm)
    setLayerType(View.LAYER_TYPE_HARDWARE, paint)
}

fun View.getAsBitmap(): Bitmap {
    // width and height must be positive, so the view must already be laid out.
    val returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(returnedBitmap)
    // With no background, the bitmap is filled white first so transparent parts are not left
    // clear.
    background?.draw(canvas) ?: canvas.drawColor(Color.WHITE)
    this.draw(canvas)
    return returnedBitmap
}
