/*
 * Shows a quiz question as a two-sided card dialog. A ViewPager holds a recto face listing up to
 * four answers and a verso face listing up to six contestants, and flip and flipBack turn the card
 * between them. Both faces read and write the selection kept on QuestionCard, so whatever is
 * chosen on either side is what the hide listener reports. When the card's hide animation ends,
 * the listener posts a dismissal event for either the answer or the contestant, chosen by the page
 * last set through flip or flipBack. Each face redraws its timer bar and countdown label from
 * IntrasonicEvent updates, but only while that face is resumed.
 */
package ca.telvovik.leTricheur.dialog

import android.animation.Animator
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import ca.telvovik.leTricheur.R
import ca.telvovik.leTricheur.Theme
import ca.telvovik.leTricheur.data.DataStore
import ca.telvovik.leTricheur.data.model.Answer
import ca.telvovik.leTricheur.data.model.ContestantsAnswer
import ca.telvovik.leTricheur.data.model.Question
import ca.telvovik.leTricheur.sync.IntrasonicEvent
import ca.dorbevan.core.date.Duration
import ca.dorbevan.core.extension.abs
import ca.dorbevan.core.extension.delay
import ca.dorbevan.core.extension.fromHtml
import ca.dorbevan.core.extension.i
import ca.dorbevan.core.extension.onClick
import ca.dorbevan.core.extension.orZero
import ca.dorbevan.core.extension.postEvent
import ca.dorbevan.core.extension.registerForEvents
import ca.dorbevan.core.extension.setSaturation
import ca.dorbevan.core.extension.setTextOrHide
import ca.dorbevan.core.extension.setVisibility
import ca.dorbevan.core.extension.start
import ca.dorbevan.core.extension.unregisterForEvents
import ca.dorbevan.core.view.BetterImageView
import ca.dorbevan.core.view.BetterTextView
import com.ToxicBakery.viewpager.transforms.ABaseTransformer
import kotlinx.android.synthetic.main.view_question.*

class QuestionCard : BaseCard() {

    // Read from the fragment arguments under QUESTION in onViewCreated; it stays null until then,
    // so the faces must not touch it before the card's view exists.
    var question: Question? = null
    // At most one of selectedAnswer and selectedContestant is set by a face click, because each
    // click handler clears the other one; HideListener relies on this to pick the event it posts.
    var selectedAnswer: Answer? = null
    var selectedContestant: ContestantsAnswer? = null

    // Getter renamed to avoid clashing with DialogFragment.getTheme()
    @get:JvmName("getTheme_2")
    var theme: Theme = Theme.MAIN

    // The framework reads this to style the dialog; the Theme-typed property below is a separate
    // colour scheme used for the card's contents.
    override fun getTheme(): Int = R.style.CustomDialog

    // The question must be read and the theme picked before the adapter is attached, because the
    // faces read both through Face when their own views are built.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        question = arguments[QUESTION] as Question?
        theme = when (question?.questionType) {
            // Type 1 gives OR and type 2 gives MYSTERY; any other value, including a missing
            // question, falls back to MAIN.
            1 -> Theme.OR
            2 -> Theme.MYSTERY
            else -> Theme.MAIN
        }
        isCancelable = true

        // The page transformer flips the card, and setDuration(2000) is passed for the paging
        // animation; paging is driven from code through flip and flipBack.
        viewPager.adapter = CardFragmentAdapter(childFragmentManager)
        viewPager.setPageTransformer(true, CardTransformer())
        viewPager.setDuration(2000)
        viewPager.setSwipeable(false)

        // Called last, once the pager and theme are in place, so the card is never shown without
        // its faces.
        show()
    }

    companion object {
        /**
         * Bundle key under which the caller must put the Question; onViewCreated casts what it
         * finds there to Question?.
         */
        val QUESTION = "questionkey"
    }

    // Pager
    var currentPage: Int? = 0

    // Turns the page change into a 3D flip: each page is rotated about its vertical centre line by
    // 180 degrees times its pager position. It fades to grey as it turns and is hidden once it has
    // turned past edge-on.
    private inner class CardTransformer : ABaseTransformer() {

        /**
         * A large camera distance, scaled by screen density, keeps the rotated page from looking
         * stretched; at density 2 it is 20000.
         */
        val scale = resources.displayMetrics.density
        val distance = 10000 * scale

        override fun onTransform(view: View, position: Float) = with(view) {
            // Position 0 is the centred page and ±1 is a page one slot away, so a position of 0.3
            // gives 54 degrees and 1 gives a full half turn.
            val rotation = 180 * position
            // Past 90 degrees either way the face is turned away from the viewer, so it is made
            // fully transparent rather than shown mirrored.
            alpha = if (rotation > 90 || rotation < -90)
                0f else
                1f

            cameraDistance = distance
            pivotX = width * 0.5f
            pivotY = height * 0.5f
            rotationY = rotation

            // Saturation drops twice as fast as the page turns: position 0.25 gives 0.5, and from
            // 0.5 outward it is clamped at 0 (fully grey).
            val amount = position.abs()
            view.setSaturation(Math.max(1 - amount * 2, 0f))

            // Half-way through the turn the page is removed from layout entirely, so only the face
            // turned towards the viewer can take clicks.
            visibility = if (position in (-1f..-0.5f) || position in (0.5f..1f))
                View.GONE else
                View.VISIBLE
        }
    }

    // Both faces are created once, when the adapter is built, and the same two instances are
    // handed back for every request.
    private inner class CardFragmentAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        val recto = RectoView()
        val verso = VersoView()

        override fun getCount(): Int = 2
        /**
         * Page 0 is the recto and any other position is the verso.
         */
        override fun getItem(position: Int): Fragment? = when (position) {
            0 -> recto
            else -> verso
        }
    }

    // Flip animation
    fun flip() {
        // currentPage is recorded before the page moves, so HideListener knows which side was last
        // asked for even if the flip animation is still running.
        currentPage = 1
        viewPager.setCurrentItem(1, true)
    }

    fun flipBack() {
        currentPage = 0
        viewPager.setCurrentItem(0, true)
    }

    // Returns black for the selected answer and grey for the others. With nothing selected, a slot
    // with no answer (getOrNull gives null) compares equal to the null selection and also gets
    // black.
    fun getAnswerColor(index: Int): Int {
        return if (selectedAnswer == question?.answers?.getOrNull(index))
            resources.getColor(R.color.black)
        else
            resources.getColor(R.color.grey)
    }

    /**
     * A face of the card, shown in its pager: it reads and sets the card's state. Nested, not
     * inner, since the fragment manager only adds public static fragment classes.
     */
    abstract class Face : Fragment() {
        /**
         * Every accessor goes through the parent fragment, so a face works only while it is a
         * child fragment of a QuestionCard; the cast fails otherwise.
         */
        val questionCard get() = parentFragment as QuestionCard
        val question get() = questionCard.question
        val theme get() = questionCard.theme
        val duration get() = questionCard.duration
        var selectedAnswer: Answer?
            get() = questionCard.selectedAnswer
            set(value) { questionCard.selectedAnswer = value }
        var selectedContestant: ContestantsAnswer?
            get() = questionCard.selectedContestant
            set(value) { questionCard.selectedContestant = value }
        fun dismiss() = questionCard.dismiss()
        fun flip() = questionCard.flip()
        fun flipBack() = questionCard.flipBack()
        fun getAnswerColor(index: Int) = questionCard.getAnswerColor(index)
    }

    // Front of the card: the question, up to four answers and a button to turn the card over to
    // the contestants.
    class RectoView : Face() {

        /**
         * Values 1 to 4 select the answer at index 0 to 3, clear any chosen contestant, redraw the
         * answer slots and close the dialog. Value 5 turns the card to the verso, and any other
         * value does nothing.
         */
        val clicker: (Int) -> Unit = {
            when (it) {
                1 -> {
                    selectedAnswer = question?.answers?.getOrNull(0)
                    selectedContestant = null

                    updateAnswerColors()
                    updateAnswerTextColors()
                    updateAnswerCheck()
                    dismiss()
                }

                2 -> {
                    selectedAnswer = question?.answers?.getOrNull(1)
                    selectedContestant = null

                    updateAnswerColors()
                    updateAnswerTextColors()
                    updateAnswerCheck()
                    dismiss()
                }

                3 -> {
                    selectedAnswer = question?.answers?.getOrNull(2)
                    selectedContestant = null

                    updateAnswerColors()
                    updateAnswerTextColors()
                    updateAnswerCheck()
                    dismiss()
                }

                4 -> {
                    selectedAnswer = question?.answers?.getOrNull(3)
                    selectedContestant = null

                    updateAnswerColors()
                    updateAnswerTextColors()
                    updateAnswerCheck()
                    dismiss()
                }

                5 -> {
                    flip()
                }
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            return inflater.inflate(R.layout.view_question_recto, container, false)
        }

        /**
         * Requires a question, since the first label uses question!!. The button that turns the
         * card is coloured with getItemColor at the count of non-blank answers; with three answers
         * it gets the unselected colour of the fourth slot. The timer bar starts at width 0 with
         * its pivot on the left edge, so it grows rightwards.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            (view.findViewById(R.id.questionLabel) as BetterTextView).text = question!!.question?.fromHtml()
            (view.findViewById(R.id.demon) as LinearLayout).setBackgroundColor(theme.getItemColor(question?.answers?.count { !it.answer.isNullOrBlank() } ?: 0, false))
            (view.findViewById(R.id.answer1Label) as BetterTextView).setTextOrHide(question?.answers?.getOrNull(0)?.answer?.fromHtml().toString(), view.findViewById(R.id.answer1) as FrameLayout)
            (view.findViewById(R.id.answer2Label) as BetterTextView).setTextOrHide(question?.answers?.getOrNull(1)?.answer?.fromHtml().toString(), view.findViewById(R.id.answer2) as FrameLayout)
            (view.findViewById(R.id.answer3Label) as BetterTextView).setTextOrHide(question?.answers?.getOrNull(2)?.answer?.fromHtml().toString(), view.findViewById(R.id.answer3) as FrameLayout)
            (view.findViewById(R.id.answer4Label) as BetterTextView).setTextOrHide(question?.answers?.getOrNull(3)?.answer?.fromHtml().toString(), view.findViewById(R.id.answer4) as FrameLayout)
            (view.findViewById(R.id.cardContainer) as LinearLayout).setBackgroundColor(theme.light)
            (view.findViewById(R.id.timer) as View).setBackgroundColor(theme.light)
            (view.findViewById(R.id.timer) as View).pivotX = 0f
            (view.findViewById(R.id.timer) as View).scaleX = 0f

            (view.findViewById(R.id.answer1) as FrameLayout).onClick {
                clicker(1)
            }

            (view.findViewById(R.id.answer2) as FrameLayout).onClick {
                clicker(2)
            }

            (view.findViewById(R.id.answer3) as FrameLayout).onClick {
                clicker(3)
            }

            (view.findViewById(R.id.answer4) as FrameLayout).onClick {
                clicker(4)
            }

            (view.findViewById(R.id.demon) as LinearLayout).onClick {

                clicker(5)
            }

            // The question text is also set, unconverted from HTML, on a second label with a
            // different id.
            val questionLabel = view.findViewById(R.id.question_label) as BetterTextView
            questionLabel.text = question?.question
            // Only the backgrounds are drawn here; text colours and check marks are first set by a
            // click or an UpdateAnswersEvent.
            updateAnswerColors()
        }

        /**
         * Item colours are indexed by slot and flagged when the slot holds the selected answer. As
         * with getAnswerColor, with nothing selected every slot past the end of the answer list
         * counts as selected.
         */
        private fun updateAnswerColors() {
            (view!!.findViewById(R.id.answer1) as FrameLayout).setBackgroundColor(theme.getItemColor(0, selectedAnswer == question?.answers?.getOrNull(0)))
            (view!!.findViewById(R.id.answer2) as FrameLayout).setBackgroundColor(theme.getItemColor(1, selectedAnswer == question?.answers?.getOrNull(1)))
            (view!!.findViewById(R.id.answer3) as FrameLayout).setBackgroundColor(theme.getItemColor(2, selectedAnswer == question?.answers?.getOrNull(2)))
            (view!!.findViewById(R.id.answer4) as FrameLayout).setBackgroundColor(theme.getItemColor(3, selectedAnswer == question?.answers?.getOrNull(3)))
        }

        private fun updateAnswerTextColors() {
            (view!!.findViewById(R.id.answer1Label) as BetterTextView).setTextColor(getAnswerColor(0))
            (view!!.findViewById(R.id.answer2Label) as BetterTextView).setTextColor(getAnswerColor(1))
            (view!!.findViewById(R.id.answer3Label) as BetterTextView).setTextColor(getAnswerColor(2))
            (view!!.findViewById(R.id.answer4Label) as BetterTextView).setTextColor(getAnswerColor(3))
        }

        /**
         * Shows the check mark on the slot whose answer equals the selection, with the same null
         * match for missing slots.
         */
        private fun updateAnswerCheck() {
            (view!!.findViewById(R.id.answer1ic) as BetterImageView).setVisibility(selectedAnswer == question?.answers?.getOrNull(0))
            (view!!.findViewById(R.id.answer2ic) as BetterImageView).setVisibility(selectedAnswer == question?.answers?.getOrNull(1))
            (view!!.findViewById(R.id.answer3ic) as BetterImageView).setVisibility(selectedAnswer == question?.answers?.getOrNull(2))
            (view!!.findViewById(R.id.answer4ic) as BetterImageView).setVisibility(selectedAnswer == question?.answers?.getOrNull(3))
        }

        /**
         * The onEvent handlers below are reached only between registerForEvents here and
         * unregisterForEvents in onPause.
         */
        override fun onResume() {
            super.onResume()
            registerForEvents()
        }

        override fun onPause() {
            super.onPause()
            unregisterForEvents()
        }

        /**
         * Redraws every answer slot from the selection shared with the card, so a change made
         * elsewhere shows up on this face too.
         */
        fun onEvent(e: UpdateAnswersEvent) {
            updateAnswerColors()
            updateAnswerTextColors()
            updateAnswerCheck()
        }

        /**
         * Action "1" shows the wait overlay, starts the needle animation and then hands this face
         * to delay with 1000. Action "3" moves the timer bar and label, and any other action is
         * ignored.
         */
        fun onEvent(e: IntrasonicEvent) {
            when (e.action) {
                "1" -> {
                    (view!!.findViewById(R.id.pleaseWait) as RelativeLayout).setVisibility(true)

                    // A linear interpolator makes the needle turn at a steady rate rather than
                    // easing in and out.
                    val animVisible = AnimationUtils.loadAnimation(context, R.anim.timer_animator)
                    animVisible.interpolator = LinearInterpolator()

                    this.view?.findViewById<ImageView>(R.id.needle_recto)?.startAnimation(animVisible)

                    delay(1000, RectoViewOnEvent(this))

                }
                "3" -> {
                    (view!!.findViewById(R.id.timer) as View).animate()
                            .scaleX(e.timerValue.orZero() / duration)
                            .start(950L, LinearInterpolator())
                    (view!!.findViewById(R.id.timerLabel) as BetterTextView).text = Duration((duration - e.timerValue.orZero()).toLong() * 1000).toString("m:ss")
                }
            }

        }


    }

    // Back of the card: up to six contestants to choose from, plus a button that turns the card
    // back to the answers.
    class VersoView : Face() {

        /**
         * Values 1 to 6 select the contestant at index 0 to 5, clear any chosen answer, redraw the
         * rows and close the dialog. Value 7 turns the card back to the recto, and any other value
         * does nothing.
         */
        var clicker: (Int) -> Unit = {
            when (it) {
                1 -> {
                    selectedAnswer = null
                    selectedContestant = question?.contestantsAnswer?.getOrNull(0)

                    updatePlayersColors()
                    updatePlayerTextColors()
                    updatePlayersCheck()
                    dismiss()
                }

                2 -> {
                    selectedAnswer = null
                    selectedContestant = question?.contestantsAnswer?.getOrNull(1)

                    updatePlayersColors()
                    updatePlayerTextColors()
                    updatePlayersCheck()
                    dismiss()
                }

                3 -> {
                    selectedAnswer = null
                    selectedContestant = question?.contestantsAnswer?.getOrNull(2)

                    updatePlayersColors()
                    updatePlayerTextColors()
                    updatePlayersCheck()
                    dismiss()
                }

                4 -> {
                    selectedAnswer = null
                    selectedContestant = question?.contestantsAnswer?.getOrNull(3)

                    updatePlayersColors()
                    updatePlayerTextColors()
                    updatePlayersCheck()
                    dismiss()
                }

                5 -> {
                    selectedAnswer = null
                    selectedContestant = question?.contestantsAnswer?.getOrNull(4)

                    updatePlayersColors()
                    updatePlayerTextColors()
                    updatePlayersCheck()
                    dismiss()
                }

                6 -> {
                    selectedAnswer = null
                    selectedContestant = question?.contestantsAnswer?.getOrNull(5)

                    updatePlayersColors()
                    updatePlayerTextColors()
                    updatePlayersCheck()
                    dismiss()
                }

                7 -> {
                    flipBack()
                }
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            return inflater.inflate(R.layout.view_question_verso, container, false)
        }

        /**
         * Requires a question, as the first label uses question!!. It fills names and click
         * handlers for all six rows whether or not the question has that many contestants, and
         * sets the timer bar to width 0 with a left pivot.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            (view.findViewById(R.id.questionLabel2) as BetterTextView).text = question!!.question?.fromHtml()
            // Each row's name comes from DataStore by contestant id; when the lookup yields
            // nothing, the row keeps a numbered placeholder such as "PLAYER 1".
            DataStore.getContestantById(question?.contestantsAnswer?.getOrNull(0)?.contestantId).subscribe {
                (view.findViewById(R.id.player1Label) as BetterTextView).text = it?.fullName ?: "PLAYER 1"
            }
            DataStore.getContestantById(question?.contestantsAnswer?.getOrNull(1)?.contestantId).subscribe {
                (view.findViewById(R.id.player2Label) as BetterTextView).text = it?.fullName ?: "PLAYER 2"
            }
            DataStore.getContestantById(question?.contestantsAnswer?.getOrNull(2)?.contestantId).subscribe {
                (view.findViewById(R.id.player3Label) as BetterTextView).text = it?.fullName ?: "PLAYER 3"
            }
            DataStore.getContestantById(question?.contestantsAnswer?.getOrNull(3)?.contestantId).subscribe {
                (view.findViewById(R.id.player4Label) as BetterTextView).text = it?.fullName ?: "PLAYER 4"
            }
            DataStore.getContestantById(question?.contestantsAnswer?.getOrNull(4)?.contestantId).subscribe {
                (view.findViewById(R.id.player5Label) as BetterTextView).text = it?.fullName ?: "PLAYER 5"
            }
            DataStore.getContestantById(question?.contestantsAnswer?.getOrNull(5)?.contestantId).subscribe {
                (view.findViewById(R.id.player6Label) as BetterTextView).text = it?.fullName ?: "PLAYER 6"
            }
            (view.findViewById(R.id.cardContainer2) as LinearLayout).setBackgroundColor(theme.light)
            (view.findViewById(R.id.timer2) as View).setBackgroundColor(theme.light)
            (view.findViewById(R.id.player1) as LinearLayout).onClick {
                clicker(1)
            }

            (view.findViewById(R.id.player2) as LinearLayout).onClick {
                clicker(2)
            }

            (view.findViewById(R.id.player3) as LinearLayout).onClick {
                clicker(3)
            }

            (view.findViewById(R.id.player4) as LinearLayout).onClick {
                clicker(4)
            }

            (view.findViewById(R.id.player5) as LinearLayout).onClick {
                clicker(5)
            }

            (view.findViewById(R.id.player6) as LinearLayout).onClick {
                clicker(6)
            }

            (view.findViewById(R.id.flipBackBtn) as BetterTextView).onClick {
                clicker(7)
            }

            (view.findViewById(R.id.flipBackBtn) as BetterTextView).setBackgroundColor(theme.dark)
            (view.findViewById(R.id.timer2) as View).setBackgroundColor(theme.light)
            (view.findViewById(R.id.timer2) as View).pivotX = 0f
            (view.findViewById(R.id.timer2) as View).scaleX = 0f
            // As on the recto, the raw question text also goes to a second label.
            val questionLabel = view.findViewById(R.id.question_label2) as BetterTextView
            questionLabel.text = question?.question
            updatePlayersColors()
        }

        /**
         * Same rule as the recto's answer colours, applied to six contestant rows; with no
         * contestant selected, rows past the end of the list count as selected.
         */
        private fun updatePlayersColors() {
            (view!!.findViewById(R.id.player1) as LinearLayout).setBackgroundColor(theme.getItemColor(0, selectedContestant == question?.contestantsAnswer?.getOrNull(0)))
            (view!!.findViewById(R.id.player2) as LinearLayout).setBackgroundColor(theme.getItemColor(1, selectedContestant == question?.contestantsAnswer?.getOrNull(1)))
            (view!!.findViewById(R.id.player3) as LinearLayout).setBackgroundColor(theme.getItemColor(2, selectedContestant == question?.contestantsAnswer?.getOrNull(2)))
            (view!!.findViewById(R.id.player4) as LinearLayout).setBackgroundColor(theme.getItemColor(3, selectedContestant == question?.contestantsAnswer?.getOrNull(3)))
            (view!!.findViewById(R.id.player5) as LinearLayout).setBackgroundColor(theme.getItemColor(4, selectedContestant == question?.contestantsAnswer?.getOrNull(4)))
            (view!!.findViewById(R.id.player6) as LinearLayout).setBackgroundColor(theme.getItemColor(5, selectedContestant == question?.contestantsAnswer?.getOrNull(5)))
        }

        /**
         * Redraws the rows from the shared selection; the selection is cleared or changed by the
         * recto's clicks as well as this face's.
         */
        fun onEvent(e: UpdateAnswersEvent) {
            updatePlayersColors()
            updatePlayerTextColors()
            updatePlayersCheck()

        }

        /**
         * Shows the check on the row whose contestant equals the selection.
         */
        private fun updatePlayersCheck() {
            (view!!.findViewById(R.id.player1Check) as BetterImageView).setVisibility(selectedContestant == question?.contestantsAnswer?.getOrNull(0))
            (view!!.findViewById(R.id.player2Check) as BetterImageView).setVisibility(selectedContestant == question?.contestantsAnswer?.getOrNull(1))
            (view!!.findViewById(R.id.player3Check) as BetterImageView).setVisibility(selectedContestant == question?.contestantsAnswer?.getOrNull(2))
            (view!!.findViewById(R.id.player4Check) as BetterImageView).setVisibility(selectedContestant == question?.contestantsAnswer?.getOrNull(3))
            (view!!.findViewById(R.id.player5Check) as BetterImageView).setVisibility(selectedContestant == question?.contestantsAnswer?.getOrNull(4))
            (view!!.findViewById(R.id.player6Check) as BetterImageView).setVisibility(selectedContestant == question?.contestantsAnswer?.getOrNull(5))
        }

        // Black marks the chosen contestant, as getAnswerColor does for the answers.
        private fun getPlayerColor(index: Int): Int =
            resources.getColor(if (selectedContestant == question?.contestantsAnswer?.getOrNull(index)) R.color.black else R.color.grey)

        /**
         * Each label is black when its row holds the selected contestant, otherwise grey.
         */
        private fun updatePlayerTextColors() {
            (view!!.findViewById(R.id.player1Label) as BetterTextView).setTextColor(getPlayerColor(0))
            (view!!.findViewById(R.id.player2Label) as BetterTextView).setTextColor(getPlayerColor(1))
            (view!!.findViewById(R.id.player3Label) as BetterTextView).setTextColor(getPlayerColor(2))
            (view!!.findViewById(R.id.player4Label) as BetterTextView).setTextColor(getPlayerColor(3))
            (view!!.findViewById(R.id.player5Label) as BetterTextView).setTextColor(getPlayerColor(4))
            (view!!.findViewById(R.id.player6Label) as BetterTextView).setTextColor(getPlayerColor(5))
        }

        override fun onResume() {
            super.onResume()
            registerForEvents()
        }

        override fun onPause() {
            super.onPause()
            unregisterForEvents()
        }

        /**
         * Mirrors the recto's handler with this face's own views. For "3" the bar width is
         * timerValue / duration: with a duration of 30 and a value of 12 it scales to 0.4, and the
         * label shows the remaining 18 multiplied by 1000, formatted as m:ss. A duration of 0
         * makes the quotient infinite, or NaN when the value is also 0.
         */
        fun onEvent(e: IntrasonicEvent) {
            when (e.action) {
                "1" -> {
                    (view!!.findViewById(R.id.pleaseWait2) as RelativeLayout).setVisibility(true)

                    val animVisible = AnimationUtils.loadAnimation(context, R.anim.timer_animator)
                    animVisible.interpolator = LinearInterpolator()

                    this.view?.findViewById<ImageView>(R.id.needle_verso)?.startAnimation(animVisible)

                    delay(1000, VersoViewOnEvent(this))

                }
                "3" -> {
                    (view!!.findViewById(R.id.timer2) as View).pivotX = 0f
                    (view!!.findViewById(R.id.timer2) as View).animate()
                            .scaleX(e.timerValue.orZero() / duration)
                            .start(950L, LinearInterpolator())
                    (view!!.findViewById(R.id.timerLabel2) as BetterTextView).text = Duration((duration - e.timerValue.orZero()).toLong() * 1000).toString("m:ss")
                }
            }

        }
    }

    // Length of the question's display window: hide time code minus display time code, for example
    // 90 - 60 = 30.
    val duration: Float
        get() = (question?.hideTimeCode.orZero() - question?.displayTimeCode.orZero()).toFloat()

    // Listener handed out by getHideListener; only the end of the animation posts an event and
    // dismisses the dialog.
    private inner class HideListener : Animator.AnimatorListener {

        override fun onAnimationStart(animation: Animator?) {

        }

        override fun onAnimationEnd(animation: Animator?) {
            i("EVENT : onAnimationEnd")
            // A null page is treated as the recto.
            if ((currentPage ?: 0) == 0) {
                i("EVENT : CardDialogDismissedEventByAnswer")
                i("Question: $question Answer :${selectedAnswer?.answer}")
                // On the recto the answer event is the default and is posted even with nothing
                // selected. The contestant event is posted only when a contestant alone is chosen.
                if (selectedAnswer == null && selectedContestant != null) {
                    postEvent(CardDialogDismissedEventByContestant(question, selectedContestant))
                } else {
                    postEvent(CardDialogDismissedEventByAnswer(question, selectedAnswer))
                }

            } else {
                i("EVENT : CardDialogDismissedEventByContestant")
                // On the verso the rule is reversed: the answer event is posted only when an
                // answer alone is chosen, otherwise the contestant event, even with nothing
                // selected.
                if (selectedAnswer != null && selectedContestant == null) {
                    postEvent(CardDialogDismissedEventByAnswer(question, selectedAnswer))
                } else {
                    postEvent(CardDialogDismissedEventByContestant(question, selectedContestant))
                }
            }
            // Dismissal follows the post, so event receivers get the question and selection while
            // the card still exists.
            dismiss()
        }

        // Animator.cancel also delivers onAnimationEnd, so a cancelled hide still posts its event
        // through the method above.
        override fun onAnimationCancel(animation: Animator?) {

            i("EVENT : onAnimationCancel")
        }

        override fun onAnimationRepeat(animation: Animator?) {

        }
    }

    // Each call builds a fresh listener; it reads currentPage and the selection only when the
    // animation ends, not when it is created.
    override fun getHideListener(): Animator.AnimatorListener {
        return HideListener()
    }

    // The inflated layout must contain the viewPager that onViewCreated sets up.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_question, container, false)
    }


    // Defers to the base class only; each face registers and unregisters its own event handling.
    override fun onPause() {
        super.onPause()
    }

    // Defers to the base class; the faces belong to the child fragment manager and follow its
    // lifecycle.
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
