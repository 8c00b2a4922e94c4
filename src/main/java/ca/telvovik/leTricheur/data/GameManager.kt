/*
 * Keeps the player's answers for one game in a map keyed by question id, and derives the score,
 * the percentage and the score image from them. It also posts tracking events as milestones are
 * reached. The three onEvent handlers write the map when a question, contestant or tricheur dialog
 * is dismissed, and start() and stop() register and unregister the object for events. Answering a
 * question subscribes to DataStore.questions, which caches the question list that
 * getCurrentScorePercent later reads. reset() clears the answers but keeps the set of milestones
 * already posted.
 */
package ca.telvovik.leTricheur.data

import ca.telvovik.leTricheur.R
import ca.telvovik.leTricheur.data.model.Question
import ca.telvovik.leTricheur.dialog.CardDialogDismissedEventByAnswer
import ca.telvovik.leTricheur.dialog.CardDialogDismissedEventByContestant
import ca.telvovik.leTricheur.dialog.TricheurDialogDismissedEvent
import ca.telvovik.leTricheur.event.TrackEventEvent
import ca.dorbevan.core.extension.i
import ca.dorbevan.core.extension.postEvent
import ca.dorbevan.core.extension.registerForEvents
import ca.dorbevan.core.extension.unregisterForEvents

object GameManager {

    /**
     * Milestones already posted; each postEvent is preceded by a contains check and an add, so
     * each milestone fires at most once, and reset() leaves this list untouched.
     */
    private var trackEvents: ArrayList<TrackEventEvent> = ArrayList()
    private var userAnswers: MutableMap<Int, UserAnswer>? = null
    /**
     * Assigned only inside trackQuestion's subscription, so it stays null until an answer has been
     * tracked.
     */
    private var questions: List<Question>? = null

    init {
        reset()
    }

    fun getCurrentScore(): Int {
        // Counts the entries of any type but TRICHEUR that are marked right, and returns 0 while
        // the map is null.
        return userAnswers?.values?.filter { it.type != AnswerType.TRICHEUR }?.count { it.right == true } ?: 0
    }

    fun getCurrentScorePercent(): Float {
        i("currentScorePercent - currentScore: ${getCurrentScore()}")
        i("currentScorePercent - count: ${userAnswers?.values?.filter { it.type != AnswerType.TRICHEUR }?.count()}")
        i("currentScorePercent - question number: ${questions!!.filter { it.questionType in 0..2 }.count()}")
        // Divides by the number of questions whose questionType is in 0..2, so 6 right out of 9
        // such questions gives about 66.7; with none, the float division yields NaN or Infinity,
        // and questions must already be loaded.
        return (getCurrentScore().toFloat() / questions!!.filter { it.questionType in 0..2 }.count().toFloat()) * 100
    }

    fun reset() {
        // Only the answers are replaced, so trackEvents and the cached questions carry over into a
        // new game and milestones are not posted again.
        userAnswers = HashMap()
    }

    // Posts each milestone tracking event once, when its question is answered
    private fun trackQuestion(questionID: Int) {
        // Each call subscribes again and refreshes the cached list, and the when takes only the
        // first branch that matches. The later milestones need the answered id to sit at index 2,
        // 5 or 8, and none of the first 3, 6 or 9 questions may hold an answer with id -1, the id
        // that tricheur picks are stored under.
        DataStore.questions
                .subscribe {
                    questions = it
                    when {
                        questions?.get(0)?.id == questionID && !trackEvents.contains(TrackEventEvent.FIRST_QUESTION) -> {
                            trackEvents.add(TrackEventEvent.FIRST_QUESTION)
                            postEvent(TrackEventEvent.FIRST_QUESTION)
                        }
                        // Since ?: binds tighter than &&, a null list makes only the middle test
                        // false; for example, answering the third question when the first three
                        // hold ordinary answers posts THREE_QUESTIONS.
                        questions?.get(2)?.id == questionID && questions?.take(3)?.none { (userAnswers?.get(it.id)?.id ?: 0) == -1 } ?: false && !trackEvents.contains(TrackEventEvent.THREE_QUESTIONS)-> {
                            trackEvents.add(TrackEventEvent.THREE_QUESTIONS)
                            postEvent(TrackEventEvent.THREE_QUESTIONS)
                        }
                        questions?.get(5)?.id == questionID && questions?.take(6)?.none { (userAnswers?.get(it.id)?.id ?: 0) == -1 } ?: false && !trackEvents.contains(TrackEventEvent.SIX_QUESTIONS)-> {
                            trackEvents.add(TrackEventEvent.SIX_QUESTIONS)
                            postEvent(TrackEventEvent.SIX_QUESTIONS)
                        }
                        questions?.get(8)?.id == questionID && questions?.take(9)?.none { (userAnswers?.get(it.id)?.id ?: 0) == -1 } ?: false  && !trackEvents.contains(TrackEventEvent.ALL_QUESTIONS) -> {
                            trackEvents.add(TrackEventEvent.ALL_QUESTIONS)
                            postEvent(TrackEventEvent.ALL_QUESTIONS)
                        }
                    }
                }
    }

    fun onEvent(event: CardDialogDismissedEventByAnswer) {
        event.selectedAnswer?.let { answer ->
            i("answer ${answer.answer} ")
            i("questinID ${event.question?.id.toString()} ")
            // Overwrites any earlier entry for this question; the answer counts as right only when
            // it equals the question's rightAnswer, and as wrong when that is null.
            userAnswers?.put(event.question?.id!!, UserAnswer(answer.id!!, event.question?.rightAnswer?.equals(answer) ?: false, AnswerType.ANSWER))
            trackQuestion(event.question?.id!!)
        }
    }

    fun onEvent(event: CardDialogDismissedEventByContestant) {
        // Needs both a question id and a contestant; BET_ON_PLAYER is posted on the first such bet
        // only.
        if (event.question?.id != null && event.selectedContestant != null){
            event.selectedContestant?.let { userAnswers?.put(event.question?.id!!,
                    UserAnswer(it.contestantId!!, it.rightAnswer ?: false, AnswerType.CONTESTANT))
            }
            if(!trackEvents.contains(TrackEventEvent.BET_ON_PLAYER)){
                trackEvents.add(TrackEventEvent.BET_ON_PLAYER)
                postEvent(TrackEventEvent.BET_ON_PLAYER)
            }
        }
    }

    fun onEvent(event: TricheurDialogDismissedEvent) {
        // The result page closes with no pick, which must not replace the pick already recorded.
        event.question?.id?.takeIf { event.selectedContestant != null || userAnswers?.get(it) == null }?.let {
            DataStore.tricheur
                .subscribe {
                    // Stored with id -1, and marked right when the tricheur's id matches the
                    // picked contestant's id; this replaces any answer already held for the
                    // question.
                    userAnswers?.put(event.question?.id!!, UserAnswer(-1,
                        it.id == event.selectedContestant?.contestantId, AnswerType.TRICHEUR))
                }
        }
    }

    fun getQuestionIds(): MutableList<Int>? {
        // Returns a new list of keys in HashMap order, not in the order the answers were given.
        return userAnswers?.keys?.toMutableList()
    }

    fun getUserAnswerByQuestionId(id: Int): UserAnswer? {
        return userAnswers?.get(id)
    }

    /**
     * This and getTricheurAnswers split the map by type, so between them they cover every entry.
     */
    fun getMainAnswers(): List<UserAnswer> {
        return userAnswers?.values?.filter { it.type != AnswerType.TRICHEUR } ?: emptyList()
    }

    fun getTricheurAnswers(): List<UserAnswer> {
        return userAnswers?.values?.filter { it.type == AnswerType.TRICHEUR } ?: emptyList()
    }

    fun getScoreImage(questionNumber: Int): Int {
        // Scores from 7 up to questionNumber map to champion, 4–6 to intermediare, and any other
        // score to apprenti.
        return when (getCurrentScore()) {
            in 7..questionNumber -> R.drawable.champion
            in 4..6 -> R.drawable.intermediare
            else -> R.drawable.apprenti
        }
    }

    fun start() {
        registerForEvents()
    }

    fun stop() {
        unregisterForEvents()
    }
}
