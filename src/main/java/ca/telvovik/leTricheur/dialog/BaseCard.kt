/*
 * Base for dialog cards that slide in from the right edge and out to the left while scaling
 * between half and full size. show needs the view to exist already. hide starts the exit animation
 * with the subclass's listener, and that listener's onAnimationEnd also runs as cleanup when the
 * card closes without animating, through onDismiss or forceDismiss. The stateSaved flag, set in
 * onSaveInstanceState and cleared in onResume, keeps onDismiss from cleaning up during a
 * configuration change. While the card is resumed, the back key asks MainActivity to restart the
 * game.
 */
package ca.telvovik.leTricheur.dialog

import android.animation.Animator
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.KeyEvent
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import ca.telvovik.leTricheur.ANIMATION_DURATION
import ca.telvovik.leTricheur.MainActivity
import ca.dorbevan.core.extension.delay
import ca.dorbevan.core.extension.screenWidth
import ca.dorbevan.core.extension.skipFrame

abstract class BaseCard : DialogFragment() {

    // Set while the card's state is saved: a teardown then (a configuration change) brings it back.
    private var stateSaved = false

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        stateSaved = true
    }

    override fun onResume() {
        super.onResume()
        // The card is live again, so a later dismiss is a real close.
        stateSaved = false
        dialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    (activity as MainActivity).restartGame(this)
                }
                true
            } else {
                false
            }
        }
    }

    fun show(delay: Long = 200) {
        // The card starts just past the right edge at half size.
        view!!.translationX = (screenWidth()).toFloat()
        view!!.scaleX = .5f
        view!!.scaleY = .5f
        // The pivots are set after skipFrame so they use the view's width and height; a 400x800
        // view pivots at 200,400.
        skipFrame {
            view!!.pivotX = view!!.width / 2f
            view!!.pivotY = view!!.height / 2f

            delay(delay) {
                // The view may be gone by the time the delay ends.
                if (view != null) {
                    view!!.animate().translationX(0f).scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION).setInterpolator(
                        DecelerateInterpolator()).setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) = Unit

                        override fun onAnimationCancel(animation: Animator?) = Unit

                        override fun onAnimationEnd(animation: Animator?) {
                            if (view != null) {
                                view!!.clearAnimation()
                            }
                        }

                        override fun onAnimationStart(animation: Animator?) = Unit

                    }).start()
                }
            }
        }
    }

    fun hide() {
        view!!.pivotX = view!!.width / 2f
        view!!.pivotY = view!!.height / 2f
        view!!.animate().translationX((-screenWidth()).toFloat()).scaleX(.5f).scaleY(.5f).setDuration(ANIMATION_DURATION).setInterpolator(AccelerateInterpolator()).setListener(getHideListener()).start()
    }

    abstract fun getHideListener(): Animator.AnimatorListener

    /**
     * Cleanup runs even when the card closes without the hide animation. Implementations must
     * accept a null animator. A card torn down after its state was saved is not closed: it comes
     * back with the new activity.
     */
    override fun onDismiss(dialog: DialogInterface) {
        if (stateSaved) return
        getHideListener().onAnimationEnd(null)
        dismiss()
    }

    /**
     * Unlike onDismiss, this cleans up and dismisses even after the state has been saved.
     */
    fun forceDismiss() {
        getHideListener().onAnimationEnd(null)
        dismiss()
    }
}
