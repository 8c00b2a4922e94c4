/*
 * Shows a question as a dialog card with up to six contestants on a two-page pager, and flips from
 * the voting page (page 0) to the results page (page 1) with a 3D rotation. TricheurCard reads the
 * question and the result flag from its arguments, builds the pager and holds the shared state
 * (selectedContestant, currentEventType) that both child pages read and write through their parent
 * fragment. On page 0 the user picks a contestant, which posts ClickedTricheurEvent so both pages
 * recolor their rows. Sync events move a timer bar and can switch to a pause state that flips the
 * card. When the hide animation ends, a dismissed event carries the question and the chosen
 * contestant.
 */
package ca.telvovik.leTricheur.dialog

import android.animation.Animator
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.BetterViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import ca.telvovik.leTricheur.R
import ca.telvovik.leTricheur.Theme
import ca.telvovik.leTricheur.data.DataStore
import ca.telvovik.leTricheur.data.model.PublicVote
import ca.telvovik.leTricheur.data.model.Question
import ca.telvovik.leTricheur.sync.IntrasonicEvent
import ca.telvovik.leTricheur.sync.SyncManager
import ca.dorbevan.core.date.Duration
import ca.dorbevan.core.extension.abs
import ca.dorbevan.core.extension.cancelDelay
import ca.dorbevan.core.extension.delay
import ca.dorbevan.core.extension.i
import ca.dorbevan.core.extension.orZero
import ca.dorbevan.core.extension.postEvent
import ca.dorbevan.core.extension.registerForEvents
import ca.dorbevan.core.extension.unregisterForEvents
import ca.dorbevan.core.extension.onClick
import ca.dorbevan.core.extension.setRemoteImage
import ca.dorbevan.core.extension.setSaturation
import ca.dorbevan.core.extension.setVisibility
import ca.dorbevan.core.extension.start
import ca.dorbevan.core.extension.withArguments
import ca.dorbevan.core.view.BetterImageView
import ca.dorbevan.core.view.BetterTextView

import com.ToxicBakery.viewpager.transforms.ABaseTransformer

import kotlin.math.max

import rx.Subscription

class TricheurCard : BaseCard() {
  /**
   * Null until onViewCreated reads it from the arguments; both child pages reach it through
   * card.question.
   */
  var question: Question? = null
  /**
   * Nullable, and only an explicit true makes onResume open on the results page.
   */
  var showResult: Boolean? = false
  /**
   * Set in onViewCreated from the question type and read by the pages for the timer and row
   * colors.
   */
  var theme = Theme.MAIN
  /**
   * Shared by both pages. Clicks on page 0 write it, rows compare it by equality against
   * publicVote entries, and the dismissed event sends it out.
   */
  var selectedContestant: PublicVote? = null

  var timerSubscription: Subscription? = null
  /**
   * Cancelled in onPause when non-null, so a pending flip or dismiss cannot run while the card is
   * paused.
   */
  var flipDelay: Runnable? = null
  var dismissDelay: Runnable? = null
  /**
   * Page 0 sets this to "P" on a pause event, and each page's onResume uses it to show the pause
   * texts again.
   */
  var currentEventType: String? = null

  /**
   * Argument keys read in onViewCreated.
   */
  companion object {
    val QUESTION = "questionkey"
    val SHOWRESULT = "showresult"
  }

  /**
   * Hide time code minus display time code, with a null question or code counted as zero. For
   * example, display 30 and hide 90 give 60f. The timer bar divides by this.
   */
  fun getDuration(): Float {
    return ((question?.hideTimeCode).orZero() - (question?.displayTimeCode).orZero()).toFloat()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.view_question, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // A missing key or a value of another type makes these casts yield null or throw, so the card
    // must be created with both keys set.
    this.question = arguments[QUESTION] as Question?
    this.showResult = arguments[SHOWRESULT] as Boolean?
    theme = when (question?.questionType) {
      1 -> Theme.OR
      2 -> Theme.MYSTERY
      else -> Theme.MAIN
    }

    isCancelable = true
    // Swiping is turned off, so the page changes only through flip(). The transformer draws pages
    // in reverse order, and setDuration receives 2000.
    view.findViewById<BetterViewPager>(R.id.viewPager).adapter = CardFragmentAdapter(childFragmentManager)
    view.findViewById<BetterViewPager>(R.id.viewPager).setPageTransformer(true, CardTransformer())
    view.findViewById<BetterViewPager>(R.id.viewPager).setDuration(2000)
    view.findViewById<BetterViewPager>(R.id.viewPager).setSwipeable(false)

    show()
  }

  override fun onResume() {
    super.onResume()
    registerForEvents()

    // Runs on every resume, so a card opened in result mode always shows page 1.
    if (showResult == true) {
      flip()
    }
  }

  override fun onPause() {
    super.onPause()

    flipDelay?.let { cancelDelay(it) }
    dismissDelay?.let { cancelDelay(it) }

    unregisterForEvents()
  }

  override fun getTheme(): Int {
    return R.style.CustomDialog
  }

  override fun getHideListener(): Animator.AnimatorListener {
    return object : Animator.AnimatorListener {
      override fun onAnimationRepeat(animation: Animator?) {}
      /**
       * The event is posted before dismissing, and any exception from dismiss is ignored, so
       * listeners hear of the dismissal even if dismissing fails.
       */
      override fun onAnimationEnd(animation: Animator?) {
        postEvent(TricheurDialogDismissedEvent(question, selectedContestant))
        try {
          this@TricheurCard.dismiss()
        } catch (t: Exception) {}
      }

      override fun onAnimationCancel(animation: Animator?) {}
      override fun onAnimationStart(animation: Animator?) {}
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  /**
   * Turns the pager's slide into a card flip around the vertical axis. Each page is shown only
   * while it faces the viewer.
   */
  private inner class CardTransformer : ABaseTransformer() {
    val scale = resources.displayMetrics.density
    /**
     * Camera distance scales with screen density, so the perspective of the rotation looks alike
     * on different screens.
     */
    val distance = 10000f * scale

    override fun onTransform(view: View, position: Float) {
      // Example: position 0.3 gives 54° of rotation, alpha 1, saturation max(1 - 0.6, 0) = 0.4,
      // and the page stays visible. Position 0.6 gives 108°, so alpha is 0 and the view is GONE.
      val rotation = 180f * position
      view.alpha = if ((rotation > 90f || rotation < -90f)) 0f else 1f
      view.cameraDistance = distance

      view.pivotX = view.width * 0.5f
      view.pivotY = view.height * 0.5f
      view.rotationY = rotation

      // Saturation falls from 1 at the center to 0 at |position| 0.5 and stays at 0 beyond that.
      view.setSaturation(max(1 - (position.abs() * 2), 0f))

      // A page is GONE for |position| from 0.5 to 1, so only one face shows at a time. Positions
      // beyond ±1 lie off screen and stay VISIBLE.
      view.visibility = if ((-1f..-0.5f).contains(position) || (+0.5f..+1f).contains(position)) {
        View.GONE
      } else {
        View.VISIBLE
      }
    }

  }

  /**
   * The view must exist here. This animates to page 1, and nothing in this class moves back to
   * page 0.
   */
  fun flip() {
    val viewPager = view!!.findViewById<BetterViewPager>(R.id.viewPager)
    viewPager.setCurrentItem(1, true)
  }


  /**
   * The card itself ignores sync events; the child pages handle them.
   */
  fun onEvent(event: IntrasonicEvent) {
  }

  /**
   * Both pages are built once when the adapter is created, and getItem hands back those same
   * instances. The "page" argument alone decides how each one behaves.
   */
  private inner class CardFragmentAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    val recto: TricheurRectoCard = TricheurRectoCard().withArguments("page" to 0)
    val verso: TricheurRectoCard = TricheurRectoCard().withArguments("page" to 1)

    override fun getCount(): Int {
      return 2
    }

    override fun getItem(position: Int): Fragment? {
      return when (position) {
        0 -> recto
        else -> verso
      }
    }
  }

  /**
   * Nested, not inner, since the fragment manager only adds public static fragment classes: the
   * card's state is reached through its parent fragment.
   */
  class TricheurRectoCard : Fragment() {
    /**
     * The cast means a page only works when hosted as a child of TricheurCard.
     */
    private val card get() = parentFragment as TricheurCard
    private val question get() = card.question
    /**
     * Delegated to the card, so a selection made on page 0 is the same value page 1 sees.
     */
    private var selectedContestant: PublicVote?
      get() = card.selectedContestant
      set(value) { card.selectedContestant = value }
    private var currentEventType: String?
      get() = card.currentEventType
      set(value) { card.currentEventType = value }
    private fun dismiss() = card.dismiss()
    private fun flip() = card.flip()
    private fun getDuration() = card.getDuration()
    private val theme get() = card.theme
    /**
     * Read from the arguments in onViewCreated; 0 is the voting side and any other value the
     * results side.
     */
    var page: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      return inflater.inflate(R.layout.fragment_tricheur, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)

      page = this.arguments.get("page") as Int?
      this.i("onViewCreated page: $page")

      // The timer bar starts at zero width and grows from its left edge, since the pivot is 0.
      view.findViewById<View>(R.id.timer).setBackgroundColor(theme.light)
      view.findViewById<View>(R.id.timer).pivotX = 0f
      view.findViewById<View>(R.id.timer).scaleX = 0f

      view.findViewById<BetterTextView>(R.id.title).setText(if (page == 0) R.string.find_tricheur else R.string.public_choice)
      // Dismisses right away instead of calling hide().
      onClick(view.findViewById<BetterTextView>(R.id.backBtn)) { card.dismiss() }

      // Takes a 1-based row number. Clicking player3 passes 3 and selects publicVote[2]. The event
      // then refreshes every registered page.
      val clicker: (lbp: Int) -> Unit = { lbp ->
        selectedContestant = question?.publicVote?.get(lbp - 1)
        postEvent(ClickedTricheurEvent())
      }

      // Each row loads its contestant asynchronously and becomes visible only once the lookup
      // emits. The percentage beside it shows only on page 1.
      DataStore.getContestantById(question?.publicVote?.getOrNull(0)?.contestantId).subscribe {
        view.findViewById<BetterTextView>(R.id.player1Label).text = it?.fullName
        view.findViewById<BetterImageView>(R.id.player1ic).setRemoteImage(it?.imgUrl)
        view.findViewById<LinearLayout>(R.id.player1).setVisibility(true)
      }
      view.findViewById<BetterTextView>(R.id.player1Percent).setVisibility(page == 1)
      view.findViewById<BetterTextView>(R.id.player1Percent).text = "${question?.publicVote?.getOrNull(0)?.stats}%"

      DataStore.getContestantById(question?.publicVote?.getOrNull(1)?.contestantId).subscribe {
        view.findViewById<BetterTextView>(R.id.player2Label).text = it?.fullName
        view.findViewById<BetterImageView>(R.id.player2ic).setRemoteImage(it?.imgUrl)
        view.findViewById<LinearLayout>(R.id.player2).setVisibility(true)
      }
      view.findViewById<BetterTextView>(R.id.player2Percent).setVisibility(page == 1)
      view.findViewById<BetterTextView>(R.id.player2Percent).text = "${question?.publicVote?.getOrNull(1)?.stats}%"

      DataStore.getContestantById(question?.publicVote?.getOrNull(2)?.contestantId).subscribe {
        view.findViewById<BetterTextView>(R.id.player3Label).text = it?.fullName
        view.findViewById<BetterImageView>(R.id.player3ic).setRemoteImage(it?.imgUrl)
        view.findViewById<LinearLayout>(R.id.player3).setVisibility(true)
      }
      view.findViewById<BetterTextView>(R.id.player3Percent).setVisibility(page == 1)
      view.findViewById<BetterTextView>(R.id.player3Percent).text = "${question?.publicVote?.getOrNull(2)?.stats}%"

      DataStore.getContestantById(question?.publicVote?.getOrNull(3)?.contestantId).subscribe {
        view.findViewById<BetterTextView>(R.id.player4Label).text = it?.fullName
        view.findViewById<BetterImageView>(R.id.player4ic).setRemoteImage(it?.imgUrl)
        view.findViewById<LinearLayout>(R.id.player4).setVisibility(true)
      }
      view.findViewById<BetterTextView>(R.id.player4Percent).setVisibility(page == 1)
      view.findViewById<BetterTextView>(R.id.player4Percent).text = "${question?.publicVote?.getOrNull(3)?.stats}%"

      DataStore.getContestantById(question?.publicVote?.getOrNull(4)?.contestantId).subscribe {
        view.findViewById<BetterTextView>(R.id.player5Label).text = it?.fullName
        view.findViewById<BetterImageView>(R.id.player5ic).setRemoteImage(it?.imgUrl)
        view.findViewById<LinearLayout>(R.id.player5).setVisibility(true)
      }
      view.findViewById<BetterTextView>(R.id.player5Percent).setVisibility(page == 1)
      view.findViewById<BetterTextView>(R.id.player5Percent).text = "${question?.publicVote?.getOrNull(4)?.stats}%"

      DataStore.getContestantById(question?.publicVote?.getOrNull(5)?.contestantId).subscribe {
        view.findViewById<BetterTextView>(R.id.player6Label).text = it?.fullName
        view.findViewById<BetterImageView>(R.id.player6ic).setRemoteImage(it?.imgUrl)
        view.findViewById<LinearLayout>(R.id.player6).setVisibility(true)
      }
      view.findViewById<BetterTextView>(R.id.player6Percent).setVisibility(page == 1)
      view.findViewById<BetterTextView>(R.id.player6Percent).text = "${question?.publicVote?.getOrNull(5)?.stats}%"

      // Only the voting side accepts row clicks and shows the timer. The results side gets a back
      // button instead.
      if (page == 0) {
        view.findViewById<LinearLayout>(R.id.player1).onClick { clicker(0 + 1) }
        view.findViewById<LinearLayout>(R.id.player2).onClick { clicker(1 + 1) }
        view.findViewById<LinearLayout>(R.id.player3).onClick { clicker(2 + 1) }
        view.findViewById<LinearLayout>(R.id.player4).onClick { clicker(3 + 1) }
        view.findViewById<LinearLayout>(R.id.player5).onClick { clicker(4 + 1) }
        view.findViewById<LinearLayout>(R.id.player6).onClick { clicker(5 + 1) }

        view.findViewById<BetterTextView>(R.id.flipBackBtn).setVisibility(false)
        view.findViewById<RelativeLayout>(R.id.timerContainer).setVisibility(true)

        updatePlayersCheck()

      } else {
        view.findViewById<BetterTextView>(R.id.flipBackBtn).setVisibility(true)
        view.findViewById<RelativeLayout>(R.id.timerContainer).setVisibility(false)
        // Calls hide() on the whole card instead of flipping back to page 0.
        view.findViewById<BetterTextView>(R.id.flipBackBtn).onClick { card.hide() }

        hideAllCheck()
      }

      // Colors are applied on both sides, so the selection also shows on the results page.
      updatePlayersColors()
      updateAnswerTextColors()
      // Both pages call this, after the card's own show() in its onViewCreated.
      card.show(500)
    }


    private fun updatePlayersColors() {
      // getItemColor receives the row index and whether that row's entry equals the current
      // selection.
      view!!.findViewById<LinearLayout>(R.id.player1).setBackgroundColor(theme.getItemColor(0, selectedContestant == question?.publicVote?.getOrNull(0)))
      view!!.findViewById<LinearLayout>(R.id.player2).setBackgroundColor(theme.getItemColor(1, selectedContestant == question?.publicVote?.getOrNull(1)))
      view!!.findViewById<LinearLayout>(R.id.player3).setBackgroundColor(theme.getItemColor(2, selectedContestant == question?.publicVote?.getOrNull(2)))
      view!!.findViewById<LinearLayout>(R.id.player4).setBackgroundColor(theme.getItemColor(3, selectedContestant == question?.publicVote?.getOrNull(3)))
      view!!.findViewById<LinearLayout>(R.id.player5).setBackgroundColor(theme.getItemColor(4, selectedContestant == question?.publicVote?.getOrNull(4)))
      view!!.findViewById<LinearLayout>(R.id.player6).setBackgroundColor(theme.getItemColor(5, selectedContestant == question?.publicVote?.getOrNull(5)))
    }

    /**
     * Checkmarks appear only on the voting side, on the row whose entry equals the selection.
     */
    private fun updatePlayersCheck() {
      this.i("updatePlayersCheck page: $page")

      if (page == 0) {
        view!!.findViewById<BetterImageView>(R.id.player1Check).setVisibility(selectedContestant == question?.publicVote?.getOrNull(0))
        view!!.findViewById<BetterImageView>(R.id.player2Check).setVisibility(selectedContestant == question?.publicVote?.getOrNull(1))
        view!!.findViewById<BetterImageView>(R.id.player3Check).setVisibility(selectedContestant == question?.publicVote?.getOrNull(2))
        view!!.findViewById<BetterImageView>(R.id.player4Check).setVisibility(selectedContestant == question?.publicVote?.getOrNull(3))
        view!!.findViewById<BetterImageView>(R.id.player5Check).setVisibility(selectedContestant == question?.publicVote?.getOrNull(4))
        view!!.findViewById<BetterImageView>(R.id.player6Check).setVisibility(selectedContestant == question?.publicVote?.getOrNull(5))
      }
    }

    private fun hideAllCheck() {
      view!!.findViewById<BetterImageView>(R.id.player1Check).setVisibility(false)
      view!!.findViewById<BetterImageView>(R.id.player2Check).setVisibility(false)
      view!!.findViewById<BetterImageView>(R.id.player3Check).setVisibility(false)
      view!!.findViewById<BetterImageView>(R.id.player4Check).setVisibility(false)
      view!!.findViewById<BetterImageView>(R.id.player5Check).setVisibility(false)
      view!!.findViewById<BetterImageView>(R.id.player6Check).setVisibility(false)
    }

    private fun updateAnswerTextColors() {
      view!!.findViewById<BetterTextView>(R.id.player1Label).setTextColor(getAnswerColor(0))
      view!!.findViewById<BetterTextView>(R.id.player2Label).setTextColor(getAnswerColor(1))
      view!!.findViewById<BetterTextView>(R.id.player3Label).setTextColor(getAnswerColor(2))
      view!!.findViewById<BetterTextView>(R.id.player4Label).setTextColor(getAnswerColor(3))
      view!!.findViewById<BetterTextView>(R.id.player5Label).setTextColor(getAnswerColor(4))
      view!!.findViewById<BetterTextView>(R.id.player6Label).setTextColor(getAnswerColor(5))
    }

    /**
     * Black for the selected row's label and grey for the rest.
     */
    private fun getAnswerColor(position: Int): Int {
      return if (selectedContestant == question?.publicVote?.getOrNull(position)) {
        resources.getColor(R.color.black)
      } else {
        resources.getColor(R.color.grey)
      }
    }

    fun onEvent(event: IntrasonicEvent) {
      // Read again from the arguments instead of the field, so this works even if onViewCreated
      // has not run yet. Only page 0 reacts to events.
      val page = arguments.get("page") as Int?

      if (page == 0) {
        when {
          // Event type is matched ignoring case, so "q" and "Q" are treated alike.
          event.eventType?.equals("Q", true) == true -> {
            when (event.action) {

              // Ouvrir le timer et Déclencher Aiguille
              "1" -> {
                // Runs one second later, so the view may be gone by then, and the catch swallows
                // any failure. The card is dismissed when the sync manager's last question id
                // (null counts as 0) equals this question's id. The needle animation then starts
                // anyway, the wait panel is shown and the card is made cancelable.
                delay(1000) {
                  try {

                    if ((SyncManager.lastTricheurQuestionId ?: 0) == question?.id) {
                      dismiss()
                    }
                    val anim = AnimationUtils.loadAnimation(context, R.anim.timer_animator)
                    anim.interpolator = LinearInterpolator()
                    val imageView = view!!.findViewById<ImageView>(R.id.tricheur_needle)
                    imageView.startAnimation(anim)
                    view!!.findViewById<LinearLayout>(R.id.pleaseWait).setVisibility(true)
                    card.isCancelable = true
                  } catch (t: Exception) { }
                }
              }

              // Remplir la barre
              "3" -> {
                view!!.findViewById<View>(R.id.timer).pivotX = 0f
                // Scale is elapsed over total. With a duration of 60 and a timerValue of 15 the
                // bar animates to 0.25 over 950 ms.
                view!!.findViewById<View>(R.id.timer).animate()
                    .scaleX(event.timerValue.orZero() / getDuration())
                    .start(950, LinearInterpolator())

                this.i("timerValue :${event.timerValue}")

                // Shows the remaining seconds as milliseconds formatted m:ss. With the same
                // numbers, 60 - 15 = 45 s gives 45000 ms and "0:45".
                view!!.findViewById<BetterTextView>(R.id.timerLabel).text = Duration(
                    (getDuration() - event.timerValue.orZero()).toLong() * 1000
                ).toString("m:ss")
              }
            }
          }
          event.eventType?.equals("P", true) == true -> {
            // On pause, the texts are set, "P" is stored on the card so a resume shows them again,
            // checkmarks are cleared and the card flips to the results side.
            if (event.action.equals("1")) {
              view!!.findViewById<BetterTextView>(R.id.cardAnsweredTitle).setText(R.string.tricheur_pause_header)
              view!!.findViewById<BetterTextView>(R.id.cardAnsweredText).setText(R.string.tricheur_pause)

              currentEventType = "P"
              hideAllCheck()
              flip()
            }
          }
        }

      }
    }

    /**
     * Both pages are registered, so one click recolors the rows and updates the checks on each
     * side.
     */
    fun onEvent(event: ClickedTricheurEvent) {
      updatePlayersColors()
      updatePlayersCheck()
      updateAnswerTextColors()
    }

    override fun onResume() {
      super.onResume()

      this.i("onResume page: $page")
      // Events are received only between onResume and onPause.
      registerForEvents()

      // Restores the pause texts after a pause event.
      if (currentEventType.equals("P")) {
        view!!.findViewById<BetterTextView>(R.id.cardAnsweredTitle).setText(R.string.tricheur_pause_header)
        view!!.findViewById<BetterTextView>(R.id.cardAnsweredText).setText(R.string.tricheur_pause)
      }

      // Checkmarks are refreshed again so the voting side matches the shared selection after a
      // resume.
      if (page == 0) {
        updatePlayersCheck()
      } else {
        hideAllCheck()
      }
    }

    override fun onPause() {
      super.onPause()
      // Pairs with the registration in onResume, so a paused page receives no events.
      unregisterForEvents()
    }
  }



}
