/*
 * Reads image data behind a content Uri through a ContentResolver.
 */
package ca.dorbevan.core.extension

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

/**
 * Returns the ORIENTATION value of the first row, or -1 when the query yields no cursor or no
 * rows.
 */
fun Uri.getImageOrientation(contentResolver: ContentResolver): Int {
    val orientationColumn = arrayOf(MediaStore.Images.Media.ORIENTATION)
    val cur = contentResolver.query(this, orientationColumn, null, null, null)

    var orientation = -1
    if (cur != null && cur.moveToFirst()) {
        val orientationColumnIndex = cur.getColumnIndex(orientationColumn[0])
        orientation = cur.getInt(orientationColumnIndex)
    }
    // The cursor is closed on both paths before returning.
    cur?.close()
    return orientation
}

fun Uri.getBitmap(contentResolver: ContentResolver): Bitmap = MediaStore.Images.Media.getBitmap(contentResolver, this)
