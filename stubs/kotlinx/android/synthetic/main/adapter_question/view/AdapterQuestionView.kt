// Stands in for the kotlinx.android.synthetic plugin's generated views of layout adapter_question,
// seen from a View.
package kotlinx.android.synthetic.main.adapter_question.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ca.telvovik.leTricheur.R

val View.label: TextView get() = findViewById(R.id.label)
val View.icon: ImageView get() = findViewById(R.id.icon)
