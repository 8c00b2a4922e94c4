/*
 * Checks the custom views in the core view package: XML attributes on the text, button and image
 * views, and the behaviour of the edit text, letter-spacing, list, auto-resizing text and view
 * pager classes. Attribute sets are built in code with attrs(), so each view is created as if
 * inflated with just those attributes. pages() gives a plain PagerAdapter that other tests also
 * use for a ViewPager.
 */
package ca.dorbevan.core.view

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.support.v4.view.BetterViewPager
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Scroller
import ca.dorbevan.core.R
import ca.telvovik.leTricheur.idle
import nl.komponents.kovenant.android.startKovenant
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** A pager of [n] plain pages. */
fun pages(n: Int) = object : PagerAdapter() {
    override fun getCount() = n
    // Each page is a bare View used as its own key, so pages match by identity.
    override fun isViewFromObject(v: View, o: Any) = v === o
    override fun instantiateItem(c: ViewGroup, p: Int): Any = View(c.context).also { c.addView(it) }
    override fun destroyItem(c: ViewGroup, p: Int, o: Any) = c.removeView(o as View)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreViewsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Builds an attribute set that holds only the given pairs.
     */
    private fun attrs(vararg a: Pair<Int, String>) = Robolectric.buildAttributeSet().apply { a.forEach { addAttribute(it.first, it.second) } }.build()

    @Test
    fun xmlAttributesApply() {
        val set = attrs(R.attr.htmlText to "<b>Hi</b>", R.attr.underlined to "true", R.attr.typefaceName to "none")
        // The same attributes work alike on all three classes: the HTML becomes styled text, and
        // underlined sets the paint flag.
        for (v in listOf(BetterTextView(ctx, set), BetterButton(ctx, set), BetterRadioButton(ctx, set))) {
            assertEquals("Hi", v.text.toString())
            assertTrue((v.text as Spanned).getSpans(0, 2, StyleSpan::class.java).isNotEmpty())
            assertTrue(v.paintFlags and Paint.UNDERLINE_TEXT_FLAG != 0)
        }
        // Without the underlined attribute, the flag stays clear.
        assertEquals(0, BetterTextView(ctx, attrs(R.attr.htmlText to "x")).paintFlags and Paint.UNDERLINE_TEXT_FLAG)
        val tv = BetterTextView(ctx).apply { typeface = Typeface.MONOSPACE; setTypefaceName("none") }
        // The name "none" resets the typeface to the default.
        assertEquals(Typeface.DEFAULT, tv.typeface)
        val img = BetterImageView(ctx, attrs(R.attr.colorFilter to "#ff0000", R.attr.alpha to "0.5", R.attr.resizable to "true"))
        assertNotNull(img.colorFilter); assertEquals(0.5f, img.alpha, 0f)
        var resized = 0
        img.setResizableListener(object : BetterImageView.ResizableFetchableImageViewListener { override fun onResized() { resized++ } })
        img.setImageDrawable(BitmapDrawable(ctx.resources, Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)))
        img.measure(MeasureSpec.makeMeasureSpec(301, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        // At 301 px wide, a 200 by 150 image scales by 1.505, so its height of 150 becomes 225.75,
        // measured as 226, and the listener hears one resize.
        assertEquals(226, img.measuredHeight); assertEquals(1, resized)
        val plain = BetterImageView(ctx, attrs())
        // With no attributes, there is no colour filter and alpha stays 1.
        assertNull(plain.colorFilter); assertEquals(1f, plain.alpha, 0f)
    }

    @Test
    fun behavioursOfTheCustomViews() {
        val et = BetterEditText(ctx); var backs = 0
        et.setOnBackKeyPress { backs++ }
        et.onKeyPreIme(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        et.onKeyPreIme(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // A down and an up for the same back key count as one press.
        assertEquals(1, backs)
        val spaced = LetterSpacingTextView(ctx).apply { text = "abc"; spacing = 9f }
        // The text still reads abc, but with spacing set the stored text is 5 characters long:
        // three letters and two gaps.
        assertEquals("abc", spaced.text.toString()); assertEquals(5, spaced.length())
        val inflated = LetterSpacingTextView(ctx, attrs(android.R.attr.text to "abc"))
        assertEquals("abc", inflated.text.toString())
        // Text from XML gets the same spacing once spacing is set after inflation.
        inflated.spacing = 9f; assertEquals(5, inflated.length())
        val list = NoScrollListView(ctx); var touched = -1
        list.setDistance(7)
        list.setAdapter(ArrayAdapter(ctx, android.R.layout.simple_list_item_1, listOf("a", "b", "c")) as BaseAdapter)
        list.setOnTouchItemListener(object : NoScrollListView.OnTouchItemListener { override fun onTouchItem(adapter: BaseAdapter?, position: Int) { touched = position } })
        // The list builds one child per item at once, each with the distance as its top margin.
        assertEquals(3, list.childCount); assertEquals(7, (list.getChildAt(2).layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        // Clicking a row reports its position.
        list.getChildAt(1).performClick(); assertEquals(1, touched)
        // A 100 px text size in a 200 by 100 box is the starting point for fitting.
        val fit = AutoResizeTextView(ctx).apply { setTextSize(TypedValue.COMPLEX_UNIT_PX, 100f); layout(0, 0, 200, 100) }
        fit.text = "WWWWWWWWWW"
        val size = fit.textSize
        // Ten W characters shrink to below 30 px so the line fits within 200 px.
        assertTrue(size < 30f && size > 2f && fit.paint.measureText("WWWWWWWWWW") < 200)
        // A shorter text does not make the size grow back.
        fit.text = "W"; assertEquals(size, fit.textSize, 0f)
        val plain = AutoResizeTextView(ctx).apply { layout(0, 0, 200, 100) }
        val size0 = plain.textSize
        // A short text that already fits leaves the default size alone.
        plain.text = "W"; assertEquals(size0, plain.textSize, 0f)
    }

    @Test
    fun betterViewPagerSwipesOnlyWhenAllowedAndScrollsAtFixedSpeed() {
        val vp = BetterViewPager(ctx).apply { adapter = pages(3) }
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(vp)
        startKovenant()
        vp.setDuration(700); idle()
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0)
        // Touches are handled while swiping is allowed.
        assertTrue(vp.onTouchEvent(down))
        vp.setSwipeable(false)
        // Once swiping is disabled, the pager neither handles nor intercepts touches.
        assertFalse(vp.onTouchEvent(down)); assertFalse(vp.onInterceptTouchEvent(down))
        vp.setCurrentItem(1, true)
        // The pager's private scroller is read by reflection to check that setDuration set its
        // scroll time.
        val scroller = ViewPager::class.java.getDeclaredField("mScroller").apply { isAccessible = true }.get(vp) as Scroller
        assertEquals(700, scroller.duration)
    }
}
