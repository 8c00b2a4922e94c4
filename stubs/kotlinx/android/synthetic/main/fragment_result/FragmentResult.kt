// Stands in for the kotlinx.android.synthetic plugin's generated views of layout fragment_result,
// seen from a Fragment.
package kotlinx.android.synthetic.main.fragment_result

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import ca.telvovik.leTricheur.R

val Fragment.recyclerView: RecyclerView get() = view!!.findViewById(R.id.recyclerView)
