package android.support.v4.view

import android.content.Context
import android.widget.Scroller

/**
 * A Scroller whose scrolls all last the given duration in ms, whatever the distance.
 */
class FixedSpeedScroller(context: Context, private val duration: Int) : Scroller(context) {

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        super.startScroll(startX, startY, dx, dy, this.duration)
    }
}
