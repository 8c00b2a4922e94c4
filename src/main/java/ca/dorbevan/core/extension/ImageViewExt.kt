/*
 * Loads a remote image into an ImageView on the UI thread, using Glide by default or Picasso when
 * asked, and reports the outcome through a Picasso Callback. The ProgressBar overload shows the
 * bar, then delegates to the general overload with a callback that hides the bar on success or
 * failure. A null or blank uri never reaches either library.
 */
package ca.dorbevan.core.extension

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import nl.komponents.kovenant.ui.promiseOnUi

fun ImageView.setRemoteImage(uri: String, progressBar: ProgressBar) {
    // The bar is shown before loading starts, so it stays visible until one of the callbacks below
    // runs.
    progressBar.visibility = View.VISIBLE
    setRemoteImage(uri, object: Callback {
        override fun onSuccess() {
            progressBar.visibility = View.GONE
        }

        override fun onError() {
            progressBar.visibility = View.GONE
        }
    })
}

fun ImageView.setRemoteImage(uri: String?, listener: Callback? = null, usePicasso: Boolean = false) {
    // The body runs inside Kovenant's promiseOnUi, so view access and the library calls happen on
    // the UI thread even when the caller is on another thread.
    promiseOnUi {
        if (!uri.isNullOrBlank() && !usePicasso) {
            Glide.with(context).load(uri).into(object : GlideDrawableImageViewTarget(this) {
                override fun onResourceReady(resource: GlideDrawable, animation: GlideAnimation<in GlideDrawable>?) {
                    // super is called first so the drawable is already on the view when the
                    // listener hears of success.
                    super.onResourceReady(resource, animation)
                    listener?.onSuccess()
                }

                override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                    super.onLoadFailed(e, errorDrawable)
                    listener?.onError()
                }
            })
            // Returning here keeps the Picasso branch below from also loading the same uri.
            return@promiseOnUi
        }
        // A null or blank uri clears the image instead of loading, and counts as a failed load.
        if (!uri.isNullOrBlank())
            Picasso.with(context).load(uri).into(this, listener)
        else {
            setImageBitmap(null)
            listener?.onError()
        }
    }
}
