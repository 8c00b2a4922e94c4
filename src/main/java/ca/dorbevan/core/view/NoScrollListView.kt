/*
 * Shows every row of a BaseAdapter as a fixed child of this LinearLayout, built once in
 * setAdapter, so rows are neither recycled nor scrolled by the view itself. setDistance must be
 * called before setAdapter to take effect. setAdapter appends rows without removing existing
 * children.
 */
package ca.dorbevan.core.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.BaseAdapter
import android.widget.LinearLayout

class NoScrollListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var mAdapter: BaseAdapter? = null
    private var mDistance: Int = 0
    private var onTouchItemListener: OnTouchItemListener? = null

    fun setAdapter(adapter: BaseAdapter) {
        mAdapter = adapter

        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // The margin is read only here, and every row shares this one params object.
        params.topMargin = mDistance

        for (i in 0 until if (mAdapter != null) mAdapter!!.count else 0) {
            val view = if (mAdapter != null) mAdapter!!.getView(i, null, this) else null
            view?.layoutParams = params

            // The listener is looked up at click time, so it may be set after setAdapter; each row
            // keeps its own index i.
            view?.setOnClickListener { if (onTouchItemListener != null) onTouchItemListener!!.onTouchItem(mAdapter, i) }

            addView(view)
        }
    }

    fun setDistance(distance: Int) {
        mDistance = distance
    }

    fun setOnTouchItemListener(onTouchItemListener: OnTouchItemListener) {
        this.onTouchItemListener = onTouchItemListener
    }

    interface OnTouchItemListener {

        fun onTouchItem(adapter: BaseAdapter?, position: Int)
    }
}
