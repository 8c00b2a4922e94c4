/*
 * An error card built on BaseCard from the fragment_error layout. Its close button calls the
 * inherited hide(). getHideListener returns an animator listener whose four callbacks are all
 * empty.
 */
package ca.telvovik.leTricheur.dialog

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import ca.telvovik.leTricheur.R

class ErrorCard : BaseCard() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false, so container only supplies layout parameters and the inflated
        // view itself is returned.
        return inflater.inflate(R.layout.fragment_error, container, false)
    }

    override fun onViewCreated( view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<Button>(R.id.btnCloseErrorFragment).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hide()
            }
        })
    }

    /**
     * All callbacks are empty, so start, end, repeat and cancel of the animation trigger no extra
     * work here.
     */
    override fun getHideListener() = object : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator?) {

        }

        override fun onAnimationStart(animation: Animator?) {

        }

        override fun onAnimationRepeat(animation: Animator?) {
        }

        override fun onAnimationCancel(animation: Animator?) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
