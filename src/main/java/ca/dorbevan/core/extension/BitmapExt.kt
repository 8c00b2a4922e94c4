/*
 * Makes rotated and scaled copies of a bitmap by drawing it through a matrix onto a new ARGB_8888
 * bitmap, and saves a bitmap to a file.
 */
package ca.dorbevan.core.extension

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

fun Bitmap.rotate(degree: Float) = rotateAndScale(degree, 1f)

fun Bitmap.scale(scale: Float) = rotateAndScale(0f, scale)

fun Bitmap.rotateAndScale(degree: Float, scale: Float = 1f): Bitmap {
    val mTargetBitmap = Bitmap.createBitmap(
            Math.round(getRotatedWidth(degree) * scale),
            Math.round(getRotatedHeight(degree) * scale),
            Bitmap.Config.ARGB_8888)
    val canvas = Canvas(mTargetBitmap)
    val matrix = Matrix()

    if (degree != 0f) {
        matrix.preRotate(degree, width / 2f, height / 2f)
        // Moves the rotated image so it sits at the new size's origin; e.g. 100x50 at 90 degrees
        // shifts by (-25, 25).
        matrix.postTranslate(
                -(width / 2f - getRotatedWidth(degree) / 2f),
                -(height / 2f - getRotatedHeight(degree) / 2f))
    }
    // Scale comes last, so it also shrinks or grows the translation.
    if (scale != 1f) matrix.postScale(scale, scale)

    canvas.drawBitmap(this, matrix, Paint())
    return mTargetBitmap
}

@Throws(IOException::class)
fun Bitmap.save(file: File, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG, quality: Int = 80) {
    FileOutputStream(file).use { out ->
        compress(format, quality, out)
        out.flush()
    }
}

/**
 * Only exactly 90 or 270 swap sides; other angles, such as 45 or -90, keep the original size.
 */
fun Bitmap.getRotatedWidth(degree: Float) = if (arrayOf(90f, 270f).contains(degree)) height else width

fun Bitmap.getRotatedHeight(degree: Float) = if (arrayOf(90f, 270f).contains(degree)) width else height
