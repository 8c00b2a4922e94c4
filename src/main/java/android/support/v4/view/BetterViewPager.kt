package android.support.v4.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import nl.komponents.kovenant.ui.promiseOnUi

/**
 * Un view pager ameliore
 *
 */
class BetterViewPager : ViewPager {
    private var swipeable: Boolean = true

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : this(context, null)


    // remplace le champ prive mScroller par un scroller a duree fixe
    fun setDuration(duration: Int) {

        // Runs later on the UI thread, so the scroller is not yet swapped when this returns.
        promiseOnUi{
            // Reflection: this name must match ViewPager's private field, or the lookup throws
            // inside the promise.
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.setAccessible(true)
            val fixedScroller = FixedSpeedScroller(this.context, duration)
            scrollerField.set(this@BetterViewPager, fixedScroller)
        }

    }

    fun setSwipeable(swipeable: Boolean) {
        this.swipeable = swipeable
    }


    /**
     * When not swipeable, drags are neither intercepted nor handled here, so children still
     * receive them.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (swipeable) {
            return super.onInterceptTouchEvent(ev)
        }
        return false
    }
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (swipeable) {
            return super.onTouchEvent(ev)
        }
        return false
    }


    // surcharge d'une methode puisque notre classe va hérité de la classe viewPager
    // on force le troisieme parametre (la velocite) a 1
    override fun smoothScrollTo(x: Int, y: Int, velocity: Int) {
        super.smoothScrollTo(x, y, 1)
    }
}
