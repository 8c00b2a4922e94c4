/*
 * Shows a question card whose two faces, recto and verso, are pages of a ViewPager that turn over
 * with a Y-axis rotation as the user swipes.
 */
package ca.telvovik.leTricheur.view

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.View
import android.widget.FrameLayout
import ca.telvovik.leTricheur.R
import ca.telvovik.leTricheur.dialog.QuestionCard.RectoView
import ca.telvovik.leTricheur.dialog.QuestionCard.VersoView
import ca.dorbevan.core.extension.inflateLayout
import com.ToxicBakery.viewpager.transforms.ABaseTransformer
import kotlinx.android.synthetic.main.view_question.view.viewPager

class CardView(context: Context, fm:FragmentManager) : FrameLayout(context) {

    init {
        val view = context.inflateLayout(R.layout.view_question, this, true) as FrameLayout
        view.viewPager.adapter = CardFragmentAdapter(fm)
        view.viewPager.setPageTransformer(true, CardTransformer())
    }

    private class CardFragmentAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Both faces are built once with the adapter, so getItem returns the same instances each
         * time, and any position other than 0 yields verso.
         */
        val recto = RectoView()
        val verso = VersoView()

        override fun getCount(): Int {
            return 2
        }
        override fun getItem(position: Int): Fragment? {
            return if (position == 0) recto else verso
        }
    }

    // Flips the card around the Y axis, hiding the face turned away from the viewer
    private inner class CardTransformer : ABaseTransformer() {

        val scale = resources.displayMetrics.density
        /**
         * Camera distance scales with screen density, for example 20000 at density 2, so the
         * flip's perspective looks alike across screens.
         */
        val distance = 10000 * scale

        override fun onTransform(view: View, position: Float) {

            // Position 0 is the centered page and ±1 is one page away, so 0.5 gives 90° and stays
            // opaque, while 0.6 gives 108° and alpha 0.
            val rotation = 180 * position

            view.alpha = if (rotation <= 90 && rotation >= -90) 1f else 0f
            view.cameraDistance = distance
            view.pivotX = view.width * 0.5f
            view.pivotY = view.height * 0.5f
            view.rotationY = rotation
        }
    }
}
