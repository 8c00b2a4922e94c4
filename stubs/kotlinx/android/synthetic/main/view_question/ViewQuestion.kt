// Stands in for the kotlinx.android.synthetic plugin's generated views of layout view_question,
// seen from a Fragment.
package kotlinx.android.synthetic.main.view_question

import android.support.v4.app.Fragment
import android.support.v4.view.BetterViewPager
import ca.telvovik.leTricheur.R

val Fragment.viewPager: BetterViewPager get() = view!!.findViewById(R.id.viewPager)
