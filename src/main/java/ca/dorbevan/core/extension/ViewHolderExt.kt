/*
 * Forwards lookups and click handlers for a RecyclerView.ViewHolder to its itemView, using the
 * View extensions.
 */
package ca.dorbevan.core.extension

import android.support.v7.widget.RecyclerView
import android.view.View

fun <T : View> RecyclerView.ViewHolder.find(refId: Int): T? {
    return itemView.find(refId)
}

fun RecyclerView.ViewHolder.onClick(refId: Int, func: () -> Unit) {
    // The View receiver is dropped, so func takes no arguments.
    itemView.onClick(refId) { func() }
}

fun RecyclerView.ViewHolder.onClick(func: () -> Unit) {
    itemView.onClick { func() }
}
