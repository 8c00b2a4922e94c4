/*
 * Adds ViewPager helpers: a page-selected callback built on one OnPageChangeListener that ignores
 * scroll events, and next/previous moves that step currentItem by one with smooth scrolling.
 */
package ca.dorbevan.core.extension

import android.support.v4.view.ViewPager

fun ViewPager.setOnPageSelectedListener(func: (Int) -> Unit) {
    this.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageSelected(position: Int) {
            func(position)
        }

        override fun onPageScrollStateChanged(state: Int) {

        }
    })
}

fun ViewPager.next() {
    val c = this.currentItem
    this.setCurrentItem(c.inc(), true)
}

fun ViewPager.previous() {
    val c = this.currentItem
    this.setCurrentItem(c.dec(), true)
}
