// Stands in for the kotlinx.android.synthetic plugin's generated views of layout view_question,
// seen from a View.
package kotlinx.android.synthetic.main.view_question.view

import android.support.v4.view.BetterViewPager
import android.view.View
import ca.telvovik.leTricheur.R

val View.viewPager: BetterViewPager get() = findViewById(R.id.viewPager)
