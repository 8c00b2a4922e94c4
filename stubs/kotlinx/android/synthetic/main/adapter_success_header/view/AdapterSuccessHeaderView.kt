// Stands in for the kotlinx.android.synthetic plugin's generated views of layout
// adapter_success_header, seen from a View.
package kotlinx.android.synthetic.main.adapter_success_header.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ca.telvovik.leTricheur.R

val View.score: TextView get() = findViewById(R.id.score)
val View.tricheurScore: TextView get() = findViewById(R.id.tricheurScore)
val View.tricheurIs: TextView get() = findViewById(R.id.tricheurIs)
val View.image: ImageView get() = findViewById(R.id.image)
val View.tricheurImg: ImageView get() = findViewById(R.id.tricheurImg)
val View.facebookShare: View get() = findViewById(R.id.facebookShare)
val View.instagramShare: View get() = findViewById(R.id.instagramShare)
val View.scoreContainer: View get() = findViewById(R.id.scoreContainer)
