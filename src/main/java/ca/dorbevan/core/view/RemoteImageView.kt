/*
 * Image view that loads an image from a URI string with Picasso, passing the optional Callback to
 * Picasso for the load's result.
 */
package ca.dorbevan.core.view

import android.content.Context
import android.util.AttributeSet
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

open class RemoteImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): BetterImageView(context, attrs) {

    fun setImage(uri : String, listener : Callback? = null) {
        Picasso.with(context).load(uri).into(this, listener)
    }
}
