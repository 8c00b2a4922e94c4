/*
 * Tints every star of a RatingBar with one color.
 */
package ca.dorbevan.core.extension

import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.widget.RatingBar

import ca.dorbevan.core.util.lollipopOrHigher

fun RatingBar.applyColor(color: Int) {
    // progressDrawable must be a LayerDrawable, or this cast throws.
    val stars = progressDrawable as LayerDrawable
    // When lollipopOrHigher() holds, one tint covers all layers; otherwise each layer gets a
    // SRC_ATOP color filter.
    if (lollipopOrHigher()) {
        stars.setTint(color)
    } else {
        (0..stars.numberOfLayers - 1).forEach { stars.getDrawable(it).setColorFilter(color, PorterDuff.Mode.SRC_ATOP) }
    }
}
