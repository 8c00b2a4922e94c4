/*
 * Shows the outcome of one answered question as a card dialog. The question comes from the
 * fragment arguments under QUESTION, and GameManager supplies the user's recorded answer for that
 * question's id. The card then shows the question and its right answer. When the recorded answer
 * is right it adds a congratulation title, the good image and the plus-one label; otherwise it
 * shows a consolation title and the bad image. Continue calls hide(), and the listener from
 * getHideListener posts SuccessDialogDismissedEvent and dismisses the dialog when its animation
 * ends.
 */
package ca.telvovik.leTricheur.dialog

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import ca.telvovik.leTricheur.R
import ca.telvovik.leTricheur.data.GameManager
import ca.telvovik.leTricheur.data.model.Question
import ca.dorbevan.core.extension.fromHtml
import ca.dorbevan.core.extension.onClick
import ca.dorbevan.core.extension.postEvent
import ca.dorbevan.core.view.BetterImageView
import ca.dorbevan.core.view.BetterTextView

class ResultCard : BaseCard() {

    companion object {
        val QUESTION = "questionkey"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment must have arguments, or the !! throws. A missing QUESTION entry gives a
        // null question: its id falls back to 0 for the answer lookup, and both labels get null
        // text.
        val question = arguments!!.get(QUESTION) as Question?
        val userAnswer = GameManager.getUserAnswerByQuestionId(question?.id ?: 0)
        view.findViewById<BetterTextView>(R.id.questionLabel).text = question?.question?.fromHtml()
        view.findViewById<BetterTextView>(R.id.answerLabel).text = question?.rightAnswer?.answer?.fromHtml()
        // A missing answer (null) is handled the same way as a wrong one and takes the else
        // branch.
        if (userAnswer?.right == true) {
            view.findViewById<BetterTextView>(R.id.title).text = getString(R.string.congrats)
            view.findViewById<BetterImageView>(R.id.image).setImageDrawable(resources.getDrawable(R.drawable.answer_good))
            view.findViewById<BetterTextView>(R.id.plus_one).visibility = View.VISIBLE
        }
        else {
            view.findViewById<BetterTextView>(R.id.title).text = getString(R.string.toobad)
            view.findViewById<BetterImageView>(R.id.image).setImageDrawable(resources.getDrawable(R.drawable.answer_bad))
        }
        view.findViewById<BetterTextView>(R.id.continueBtn).onClick { hide() }
        show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getTheme(): Int {
        return R.style.CustomDialog
    }

    private inner class HideListener : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {
        }

        override fun onAnimationEnd(animation: Animator?) {
            // The answer is looked up again here rather than kept from onViewCreated, so the event
            // carries the answer as it is recorded when the card finishes hiding.
            val question = arguments!!.get(QUESTION) as Question?
            val userAnswer = GameManager.getUserAnswerByQuestionId(question?.id ?: 0)
            // No event is posted when no answer is recorded for the question.
            if (userAnswer != null) {
                postEvent(SuccessDialogDismissedEvent(userAnswer.right))
            }
            try {
                dismiss()
            } catch (e: Exception) {
            }
        }

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationStart(animation: Animator?) {
        }
    }

    override fun getHideListener(): Animator.AnimatorListener {
        return HideListener()
    }
}
