/*
 * Drives the in-game screen from sync events: each IntrasonicEvent is dispatched on the UI thread
 * by its event type and action, looked up in DataStore, checked against GameManager for a stored
 * user answer, and turned into a question card, tricheur card, result card or already-answered
 * dialog, along with header and list updates. The question list comes from a DataStore.questions
 * subscription and feeds QuestionAdapter, which marks the current question and answer icons. At
 * most one card is tracked at a time through questionCard, tricheurCard and resultCard, and every
 * show method dismisses the previous card before deferring the new one with skipFrame. Event
 * handlers are registered in onStart and unregistered in onStop. Desync and connection-loss events
 * show a DesyncDialog that ShowDetectedEvent clears.
 */
package ca.telvovik.leTricheur.screen

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import ca.telvovik.leTricheur.MainActivity
import ca.telvovik.leTricheur.R
import ca.telvovik.leTricheur.data.DataStore
import ca.telvovik.leTricheur.data.GameManager
import ca.telvovik.leTricheur.data.model.Question
import ca.telvovik.leTricheur.dialog.AlreadyAnsweredDialog
import ca.telvovik.leTricheur.dialog.BaseCard
import ca.telvovik.leTricheur.dialog.CardDialogDismissedEventByAnswer
import ca.telvovik.leTricheur.dialog.CardDialogDismissedEventByContestant
import ca.telvovik.leTricheur.dialog.DesyncDialog
import ca.telvovik.leTricheur.dialog.QuestionCard
import ca.telvovik.leTricheur.dialog.ResultCard
import ca.telvovik.leTricheur.dialog.SuccessDialogDismissedEvent
import ca.telvovik.leTricheur.dialog.TricheurCard
import ca.telvovik.leTricheur.dialog.TricheurDialogDismissedEvent
import ca.telvovik.leTricheur.receiver.ConnectionChangedReceiver
import ca.telvovik.leTricheur.sync.DesyncedEvent
import ca.telvovik.leTricheur.sync.IntrasonicEvent
import ca.telvovik.leTricheur.sync.ShowDetectedEvent
import ca.telvovik.leTricheur.sync.SyncManager
import ca.dorbevan.core.BaseScreen
import ca.dorbevan.core.extension.bundleFromPairs
import ca.dorbevan.core.extension.format
import ca.dorbevan.core.extension.i
import ca.dorbevan.core.extension.inflateLayout
import ca.dorbevan.core.extension.isEven
import ca.dorbevan.core.extension.registerForEvents
import ca.dorbevan.core.extension.setVisibility
import ca.dorbevan.core.extension.showDialog
import ca.dorbevan.core.extension.skipFrame
import ca.dorbevan.core.extension.unregisterForEvents
import ca.dorbevan.core.extension.withArguments
import ca.dorbevan.core.extension.colorRes
import ca.dorbevan.core.view.BetterTextView
import java.io.IOException
import nl.komponents.kovenant.ui.promiseOnUi

class GameScreen : BaseScreen<MainActivity>() {
    /**
     * Selects which of the three header views is visible; setCurrentState applies it.
     */
    private enum class GameState {
        WAITING,
        TIMER,
        SCORE
    }
    private var currentState = GameState.WAITING
    /**
     * Used only as the log tag for the raw event id parts.
     */
    val TAG = "SYNC-TRICHEUR"


    /**
     * Stays null until DataStore.questions emits; until then the adapter reports zero rows.
     */
    var questions: List<Question>? = null
    /**
     * Row equal to this question gets the highlighted colours, and in TIMER state its questionType
     * picks the background image.
     */
    var currentQuestion: Question? = null
    /**
     * Guards actions "0" and "3" so repeated events for the same question open a card or dialog
     * only once; reset by actions "2" and "4" and by T and P events.
     */
    var questionCardShown = false
    var questionCard: QuestionCard? = null
    var tricheurCard: TricheurCard? = null
    var resultCard: ResultCard? = null
    var alreadyAnsweredDialog: AlreadyAnsweredDialog? = null
    var desyncDialog: DesyncDialog? = null
    var questionAdapter: QuestionAdapter? = null
    /**
     * Cleared when the already-answered dialog is shown, and set back to true by most other
     * actions so it can appear again for a later question.
     */
    var showAlreadyAnsweredDialog: Boolean = true


    /**
     * Holds only the non-null cards; the already-answered and desync dialogs are not included.
     */
    val allDialogs: List<BaseCard>
        get() = listOfNotNull(questionCard, tricheurCard, resultCard)

    /**
     * The getter returns the first non-null card in the order question, tricheur, result.
     */
    var currentDialog: BaseCard?
        get() = questionCard ?: tricheurCard ?: resultCard
        set(v) {
            // Only a null assignment has an effect, clearing all three card references; assigning
            // a card is ignored.
            if (v == null) {
                questionCard = null
                tricheurCard = null
                resultCard = null
            }
        }


    /**
     * Leaves desyncDialog open, so a disconnect or desync can close cards while its own dialog
     * stays.
     */
    private fun dismissAllCard() {
        allDialogs.forEach { it.dismiss() }
        currentDialog = null
        alreadyAnsweredDialog?.dismiss()
        alreadyAnsweredDialog = null
    }


    /**
     * Back restarts the game through the main activity instead of popping this screen.
     */
    override fun doBack(): Boolean {
        mainActivity.restartGame()
        return true
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_game, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        i(this, "GameScreen CameBack")
        mainActivity.setHeader(getString(R.string.game_in_progress))


        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        questionAdapter = QuestionAdapter()
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = questionAdapter


        // Must run after the view exists, because setCurrentState looks up header views on it.
        setCurrentState(GameState.WAITING)


        // The list is stored at once, but the adapter refresh is posted to the UI thread with
        // promiseOnUi since it touches views.
        DataStore.questions.subscribe { list ->
            questions = list
            promiseOnUi {

                questionAdapter?.notifyDataSetChanged()

            }
        }
    }


    /**
     * Back on the result screen pops the navigation back to its root.
     */
    fun onEvent(event: BackPressedOnResultScreen) {
        i(this, "BackPressedOnResultScreen")
        mainActivity.popToRoot()
    }


    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }


    override fun onStart() {
        super.onStart()
        i(this, "onStart: registerForEvents")
        // Events are only delivered between onStart and onStop; anything sent while stopped is not
        // handled here.
        registerForEvents()
    }


    override fun onStop() {
        super.onStop()
        i(this, "onStop: registerForEvents")
        unregisterForEvents()
    }


    /**
     * Closes any card or already-answered dialog first, then builds a QuestionCard with the
     * question as argument after skipFrame.
     */
    private fun showQuestion(question: Question) {
        // Remove existing dialog
        currentDialog?.dismiss()
        currentDialog = null
        alreadyAnsweredDialog?.dismiss()
        alreadyAnsweredDialog = null


        skipFrame {

            questionCard = withArguments(QuestionCard(), QuestionCard.QUESTION to question)
            showDialog(this, questionCard!!)
        }
    }


    /**
     * showResult is passed to the card as SHOWRESULT; only the P event with action "1" sets it to
     * true.
     */
    private fun showTricheurQuestion(question: Question, showResult: Boolean = false) {
        // Remove existing dialog
        currentDialog?.dismiss()
        currentDialog = null
        alreadyAnsweredDialog?.dismiss()
        alreadyAnsweredDialog = null


        skipFrame {

            tricheurCard = withArguments(TricheurCard(), TricheurCard.QUESTION to question, TricheurCard.SHOWRESULT to showResult)
            showDialog(this, tricheurCard!!)
        }
    }


    private fun showResults(question: Question) {
        currentDialog?.dismiss()
        currentDialog = null
        alreadyAnsweredDialog?.dismiss()
        alreadyAnsweredDialog = null
        // Refreshes the list before the result card opens so the new answer icon appears.
        questionAdapter?.notifyDataSetChanged()


        skipFrame {

            resultCard = withArguments(ResultCard(), ResultCard.QUESTION to question)
            showDialog(this, resultCard!!)
        }
    }


    /*
     *
     * Events
     *
     */


    @Throws(IOException::class)
    fun onEvent(event: IntrasonicEvent) {

        i(TAG, "EVENT : " + event.idParts.joinToString(", "))

        i(this, "EVENT : eventType " + event.eventType)
        i(this, "EVENT : action " + event.action)
        i(this, "EVENT : question id " + event.questionId)
        i(this, "EVENT : question timerValue " + event.timerValue)


        // All branches touch views, so the dispatch runs on the UI thread; event types are
        // compared case-insensitively, and any type other than Q, T, R or P is ignored.
        promiseOnUi {
            when {
                // EVENT : Start next question

                event.eventType.equals("Q", true) -> DataStore.getQuestionById(event.questionId!!).subscribe { question ->
                    val answer = GameManager.getUserAnswerByQuestionId(question.id)
                    // A null answer means the user has not answered this question, which decides
                    // between the two action tables below.
                    i(this, "EVENT : answer " + answer)
                    // This is the list position of the question named in this event, with 0 used
                    // while the list is not loaded. If that question is not in the list, indexOf
                    // returns -1.
                    val currentQuestionPosition = questions?.indexOf(question) ?: 0
                    i(this, "EVENT : currentQuestionPosition " + currentQuestionPosition)

                    // Action "4" hides the card, "2" shows results, "3" and "0" open the question;
                    // other actions do nothing here.
                    if (answer == null) {
                        when (event.action) {

                            "4" -> {
                                // Hides and forgets the card and resets questionCardShown so the
                                // next "0" or "3" can open a new one.
                                questionCard?.hide()
                                questionCard = null
                                questionCardShown = false
                                showAlreadyAnsweredDialog = true

                            }

                            "2" -> {
                                // Shows the result card and the score header; a score of 7 shows
                                // "07", and the plural label is used only above 1, so 0 and 1 use
                                // the singular.
                                setCurrentState(GameState.SCORE)
                                questionCardShown = false
                                currentQuestion = question
                                if (currentQuestion != null) {
                                    showResults(currentQuestion!!)
                                    view.findViewById<BetterTextView>(R.id.headerPointsLabel).text = GameManager.getCurrentScore().format("%02d")
                                    if (GameManager.getCurrentScore() > 1) {
                                        view.findViewById<BetterTextView>(R.id.headerPointsSub).text = getString(R.string.points)
                                    } else {
                                        view.findViewById<BetterTextView>(R.id.headerPointsSub).text = getString(R.string.point)
                                    }
                                }
                                showAlreadyAnsweredDialog = true

                            }

                            "3", "0" -> {
                                // First "0" or "3" after a reset opens the card; later ones only
                                // reset showAlreadyAnsweredDialog.
                                if (!questionCardShown) {
                                    questionCardShown = true
                                    currentQuestion = question
                                    // Scroll to position
                                    val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
                                    // With an index of -1 from indexOf, these calls receive a
                                    // negative position.
                                    recyclerView.scrollToPosition(currentQuestionPosition)
                                    recyclerView.layoutManager!!.smoothScrollToPosition(recyclerView, null, currentQuestionPosition)
                                    // Types 0 to 2 open a regular question card; any other type,
                                    // such as 3, opens a tricheur card.
                                    when (currentQuestion?.questionType) {
                                        in 0..2 -> {
                                            // Show question


                                            i(this, "showQuestion")

                                            showQuestion(currentQuestion!!)

                                        }

                                        else -> {
                                            showTricheurQuestion(currentQuestion!!)
                                        }
                                    }

                                    // The header shows the score while a card is open.
                                    setCurrentState(GameState.SCORE)
                                    questionAdapter?.notifyDataSetChanged()
                                }
                                showAlreadyAnsweredDialog = true

                            }

                            else -> {
                            }
                        }
                    } else {
                        // Answered question: no card is opened, only the already-answered dialog,
                        // at most once until showAlreadyAnsweredDialog is set again.
                        when (event.action) {
                            "0", "3" -> {
                                if (!questionCardShown) {
                                    questionCardShown = true
                                    setCurrentState(GameState.SCORE)
                                    // Scroll to position
                                    val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
                                    recyclerView.scrollToPosition(currentQuestionPosition)
                                    recyclerView.layoutManager!!.smoothScrollToPosition(recyclerView, null, currentQuestionPosition)


                                    when {
                                        showAlreadyAnsweredDialog -> {
                                            currentDialog?.dismiss()
                                            currentDialog = null
                                            showAlreadyAnsweredDialog = false
                                            // The existing card is dismissed first so the dialog
                                            // does not stack on top of it.
                                            alreadyAnsweredDialog = AlreadyAnsweredDialog()
                                            showDialog(this, alreadyAnsweredDialog!!)
                                        }
                                        else -> {

                                        }
                                    }
                                }
                            }


                            "2" -> {
                                // Same result flow as the unanswered case, so a late answer still
                                // reaches the result card.
                                setCurrentState(GameState.SCORE)
                                showAlreadyAnsweredDialog = true
                                questionCardShown = false
                                currentQuestion = question
                                if (currentQuestion != null) {
                                    showResults(currentQuestion!!)
                                    view.findViewById<BetterTextView>(R.id.headerPointsLabel).text = GameManager.getCurrentScore().format("%02d")
                                    if (GameManager.getCurrentScore() > 1) {
                                        view.findViewById<BetterTextView>(R.id.headerPointsSub).text = getString(R.string.points)
                                    } else {
                                        view.findViewById<BetterTextView>(R.id.headerPointsSub).text = getString(R.string.point)
                                    }
                                }


                            }

                            else -> showAlreadyAnsweredDialog = true

                        }
                    }
                }

                // EVENT : Timer before the next question
                event.eventType.equals("T", true) -> when (event.action) {
                    // EVENT : Start next question
                    "0" -> {
                        // The card is hidden, not dismissed, before its references are cleared,
                        // ahead of the countdown for the next question.
                        currentDialog?.hide()
                        currentDialog = null
                        questionCardShown = false
                        // Throws if a T event with action "0" has no question id.
                        val questionId: Int = event.questionId!!

                        // The lookup callback needs its own promiseOnUi because it updates views
                        // again.
                        DataStore.getQuestionById(questionId).subscribe { question ->
                            promiseOnUi {

                                val currentQuestionPosition = questions?.indexOf(question) ?: 0
                                // Scroll to position
                                val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
                                recyclerView.scrollToPosition(currentQuestionPosition)
                                recyclerView.layoutManager!!.smoothScrollToPosition(recyclerView, null, currentQuestionPosition)

                                currentQuestion = question
                                // currentQuestion is set before the state change so the TIMER
                                // background follows the new question's type, for example type 2
                                // picks game_bg2.
                                setCurrentState(GameState.TIMER)
                                // The timer value is cut to an Int and padded to two digits, so 9
                                // shows "09".
                                view.findViewById<BetterTextView>(R.id.headerTimerLabel).text = event.timerValue.toInt().format("%02d")
                                when {
                                    // A visible result card is hidden only while three or more
                                    // units remain; at lower values it is left as it is.
                                    event.timerValue >= 3 -> {


                                        if (resultCard?.isVisible == true) {
                                            resultCard?.hide()
                                        }


                                    }
                                }
                                // Types 0 to 2 get the next-question title, any other type the
                                // tricheur title.
                                view.findViewById<BetterTextView>(R.id.headerTitle).text = when (question.questionType) {
                                    in 0..2 -> getString(R.string.next_question_timer)


                                    else -> getString(R.string.next_tricheur_timer)
                                }
                                questionAdapter?.notifyDataSetChanged()


                            }
                        }
                    }
                }

                // EVENT : Result
                event.eventType.equals("R", true) -> {
                    // Closes every card, stops SyncManager and moves to ResultScreen, ending the
                    // event flow on this screen.
                    dismissAllCard()


                    // Stop game and Sync Manager
                    SyncManager.stop()


                    mainActivity?.showScreen(ResultScreen::class.java,
                            false,
                            true, false, bundleFromPairs())
                }

                // EVENT : Show the tricheur question with its result
                event.eventType.equals("P", true) -> when (event.action) {
                    "1" -> {
                        // Event for Tricheur
                        questionCardShown = false
                        // Throws if a P event with action "1" has no question id.
                        val questionId: Int = event.questionId!!
                        DataStore.getQuestionById(questionId).subscribe { question ->
                            promiseOnUi {
                                // Skips when a tricheur card is already current; since the getter
                                // returns questionCard first, an open question card is dismissed
                                // and replaced.
                                if (currentDialog !is TricheurCard) {
                                    showTricheurQuestion(question, true)
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Answering and a contestant dismissal both just release the question card reference.
     */
    fun onEvent(event: CardDialogDismissedEventByAnswer) {
        questionCard?.dismiss()
        questionCard = null
    }


    fun onEvent(event: CardDialogDismissedEventByContestant) {
        questionCard?.dismiss()
        questionCard = null
    }


    /**
     * The card is closing itself, so only the reference is cleared and the list refreshed to show
     * the tricheur icon.
     */
    fun onEvent(event: TricheurDialogDismissedEvent) {
        tricheurCard = null
        questionAdapter?.notifyDataSetChanged()
    }


    fun onEvent(event: SuccessDialogDismissedEvent) {
        resultCard = null
        questionAdapter?.notifyDataSetChanged()
    }

    /**
     * Cards close and the header shows the score; the dialog opens only if none is already tracked
     * and the event asks for it.
     */
    fun onEvent(event: DesyncedEvent) {
        i(this, "EVENT : DesyncedEvent")

        dismissAllCard()
        setCurrentState(GameState.SCORE)

        skipFrame {
            if (desyncDialog == null && event.showDesyncDialog) {
                mainActivity.vibrate()
                desyncDialog = DesyncDialog()
                showDialog(this, desyncDialog!!)
            }
        }
    }

    /**
     * A lost connection opens the desync dialog whatever the event flag; regaining it does nothing
     * here, and ShowDetectedEvent closes the dialog.
     */
    fun onEvent(event: ConnectionChangedReceiver.ConnectionUpdateEvent) {
        i(this, "Connected=" + event.isConnected)
        if (!event.isConnected) {
            dismissAllCard()

            skipFrame {
                if (desyncDialog == null) {

                    mainActivity.vibrate()
                    desyncDialog = DesyncDialog()
                    showDialog(this, desyncDialog!!)
                }
            }
        }
    }


    /**
     * Vibrates only when a desync dialog was open, then clears the reference so a later desync can
     * open a new one.
     */
    fun onEvent(event: ShowDetectedEvent) {
        i(this, "EVENT : ShowDetectedEvent")
        desyncDialog?.dismiss()
        if (desyncDialog != null) {
            mainActivity.vibrate()
        }
        desyncDialog = null
    }


    /**
     * Shows exactly one header view; only TIMER changes the background, where type 1 gives
     * game_bg3, type 2 gives game_bg2 and anything else game_bg1.
     */
    private fun setCurrentState(value: GameState) {
        currentState = value
        view.findViewById<FrameLayout>(R.id.headerWaiting).setVisibility(value == GameState.WAITING)
        view.findViewById<LinearLayout>(R.id.headerTimer).setVisibility(value == GameState.TIMER)
        view.findViewById<LinearLayout>(R.id.headerPoints).setVisibility(value == GameState.SCORE)
        when (value) {
            GameState.TIMER -> {
                val backgroundResId = when (currentQuestion?.questionType) {
                    1 -> R.drawable.game_bg3
                    2 -> R.drawable.game_bg2
                    else -> R.drawable.game_bg1
                }
                view.findViewById<ImageView>(R.id.background).setImageResource(backgroundResId)
            }
            else -> {
                view.findViewById<ImageView>(R.id.background).setImageResource(R.drawable.game_bg1)
            }
        }
    }


    /*
     *
     * QuestionAdapter
     *
     */


    inner class QuestionAdapter : RecyclerView.Adapter<QuestionViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): QuestionViewHolder {
            return QuestionViewHolder(inflateLayout(R.layout.adapter_question, parent))
        }


        /**
         * The label number counts only regular questions: for types [0, 3, 1] the third row is the
         * second regular one and reads "02".
         */
        override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
            val currentQuestion = questions!![position]
            holder.bindQuestion(currentQuestion, position, (questions!!.filter { it.questionType in 0..2 }.indexOf(currentQuestion) + 1))

        }


        override fun getItemCount(): Int {
            // Zero while questions is null, so no row is bound before the list arrives.
            return questions?.size ?: 0
        }
    }


    inner class QuestionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Sets label text, text colour, row background and answer icon from the question, its
         * position and the current question.
         */
        fun bindQuestion(question: Question, position: Int, index: Int) {
            when (question.questionType) {
                in 0..2 -> {
                    itemView.findViewById<BetterTextView>(R.id.label).text = "${getString(R.string.question_number)} ${index.format("%02d")}"
                }

                else -> {
                    itemView.findViewById<BetterTextView>(R.id.label).text = getString(R.string.question_tricheur)
                }
            }
            // Regular questions are white when current and grey otherwise; tricheur rows are
            // always dark gold.
            itemView.findViewById<BetterTextView>(R.id.label).setTextColor(colorRes(when (question.questionType) {
                in 0..2 -> when {
                    question == currentQuestion -> R.color.white
                    else -> R.color.grey
                }

                else -> R.color.gold_dark
            }))
            // The current question wins over the alternating colours, which depend on whether the
            // position is even.
            itemView.setBackgroundColor(colorRes(when {
                question == currentQuestion -> R.color.darkBlue
                position.isEven() -> R.color.lightBlue
                else -> R.color.veryLightBlue
            }))
            val answer = GameManager.getUserAnswerByQuestionId(question.id)
            when (question.questionType) {
                in 0..2 -> {
                    // Each branch sets or clears the icon because recycled holders would otherwise
                    // keep a previous row's image.
                    when {
                        // A stored answer with id -1 counts as unanswered and shows no icon;
                        // otherwise the right flag picks the right or wrong image.
                        answer != null && answer.id != -1 -> {
                            itemView.findViewById<ImageView>(R.id.icon).setImageResource(when {
                                answer.right -> R.drawable.right_answer
                                else -> R.drawable.wrong_answer
                            })
                        }

                        else -> itemView.findViewById<ImageView>(R.id.icon).setImageBitmap(null)
                    }
                }

                else -> {
                    when {
                        // For tricheur rows any stored answer, whatever its id, shows the tricheur
                        // icon.
                        answer != null -> {
                            itemView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.tricheur_answer)
                        }

                        else -> itemView.findViewById<ImageView>(R.id.icon).setImageBitmap(null)
                    }
                }
            }
        }
    }
}
