/*
 * Watches a RecyclerView's scrolling and calls loadMoreData when the last loaded item nears the
 * screen; apply() must be called once to attach the listener, and setHasMoreData(false) stops
 * further requests.
 */
package ca.dorbevan.core.util

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

class EndlessRecyclerViewUtil(private val view: RecyclerView, private val layoutManager: LinearLayoutManager, private val listener: EndlessListener) {
    var firstVisibleItem: Int = 0
    var visibleItemCount: Int = 0
    var totalItemCount: Int = 0
    private var previousTotal: Int = 0
    private var loading: Boolean = true
    private val visibleThreshold: Int = 5
    private var hasMoreData: Boolean = true

    fun apply(): EndlessRecyclerViewUtil {
        this.view.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                visibleItemCount = view.childCount
                totalItemCount = layoutManager.itemCount
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

                // loading starts true, so the first scroll with any items only records the count;
                // a later request is allowed only when itemCount grows past that recorded total.
                if (loading && totalItemCount > previousTotal) {
                    loading = false
                    previousTotal = totalItemCount
                }

                // Example: 20 items, 6 visible and first visible 9 give 20-6=14 <= 9+5=14, so the
                // request fires.
                if (!loading && totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
                    loading = true
                    // loading is set even when there is no more data, so no later check passes
                    // until the item count grows.
                    if (hasMoreData) listener.loadMoreData()
                }
            }
        })

        return this
    }

    fun setHasMoreData(hasMoreData: Boolean) {
        this.hasMoreData = hasMoreData
    }

    interface EndlessListener {
        fun loadMoreData()
    }
}
