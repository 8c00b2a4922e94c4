/*
 * Sets the duration and the interpolator on the animator, then starts it.
 */
package ca.dorbevan.core.extension

import android.animation.TimeInterpolator
import android.view.ViewPropertyAnimator

fun ViewPropertyAnimator.start(duration: Long, interpolator: TimeInterpolator) {
  setDuration(duration).setInterpolator(interpolator).start()
}
