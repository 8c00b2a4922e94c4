/*
 * Checks the bitmap helpers by drawing a known image and reading pixels back, then checks the view
 * snapshot and the remote image loader. Native graphics mode makes Robolectric really draw, so
 * pixel colours can be compared.
 */
package ca.dorbevan.core.extension

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import ca.telvovik.leTricheur.idle
import nl.komponents.kovenant.android.startKovenant
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageExtTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun bitmapsRotateAndScale() {
        val b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        // The 40 by 20 bitmap is red on its left square and blue on its right square.
        Canvas(b).apply { drawColor(Color.BLUE); clipRect(0, 0, 20, 20); drawColor(Color.RED) }
        // Turning 90 degrees clockwise gives 20 by 40, with the red half on top.
        val r = b.rotate(90f)
        assertEquals(listOf(20, 40), listOf(r.width, r.height))
        assertEquals(Color.RED, r.getPixel(10, 5)); assertEquals(Color.BLUE, r.getPixel(10, 35))
        val l = b.rotate(270f)
        assertEquals(Color.BLUE, l.getPixel(10, 5)); assertEquals(Color.RED, l.getPixel(10, 35))
        // Halving gives 20 by 10 and keeps red on the left.
        val s = b.scale(0.5f)
        assertEquals(listOf(20, 10), listOf(s.width, s.height))
        assertEquals(Color.RED, s.getPixel(4, 5)); assertEquals(Color.BLUE, s.getPixel(15, 5))
        val rs = b.rotateAndScale(90f, 0.5f)
        // Rotate, then scale: 20 by 40 halved gives 10 by 20, with blue at the bottom.
        assertEquals(listOf(10, 20), listOf(rs.width, rs.height)); assertEquals(Color.BLUE, rs.getPixel(5, 15))
        assertEquals(listOf(40, 20), listOf(b.rotate(45f).width, b.rotate(-90f).height))
    }

    @Test
    fun viewDrawnToBitmapAndRemoteImageSpinner() {
        val v = View(ctx).apply { layout(0, 0, 8, 6) }
        // A view with no background is captured as white.
        assertEquals(Color.WHITE, v.getAsBitmap().getPixel(3, 3))
        v.setBackgroundColor(Color.GREEN)
        val bmp = v.getAsBitmap()
        assertEquals(listOf(8, 6), listOf(bmp.width, bmp.height)); assertEquals(Color.GREEN, bmp.getPixel(3, 3))
        // Kovenant is started so the remote loader's asynchronous work can run.
        startKovenant()
        val iv = ImageView(ctx).apply { layout(0, 0, 10, 10); setImageBitmap(bmp) }
        iv.setRemoteImage(null); idle()
        // A null URL leaves a drawable with no bitmap.
        assertNull((iv.drawable as BitmapDrawable).bitmap)
        val spinner = ProgressBar(ctx).apply { visibility = View.GONE }
        // The spinner is shown while loading and hidden once the load of a missing file ends,
        // polled up to 50 times at 100 ms each.
        iv.setRemoteImage("file:///nowhere/none.png", spinner)
        assertEquals(View.VISIBLE, spinner.visibility)
        for (i in 1..50) if (spinner.visibility == View.VISIBLE) idle(100)
        assertEquals(View.GONE, spinner.visibility)
    }
}
