/*
 * Holds one question with its answers, contestants' answers and public votes, plus the time codes
 * from which a timer and the right answers are derived.
 */
package ca.telvovik.leTricheur.data.model

import java.io.Serializable

data class Question(
    var id: Int,
    var questionType: Int,
    var displayTimeCode: Int,
    var hideTimeCode: Int,
    var resultsTimeCode: Int,
    var question: String?,
    var answers: MutableList<Answer>?,
    var contestantsAnswer: MutableList<ContestantsAnswer>?,
    var publicVote: MutableList<PublicVote>?
) : Serializable {

    @Transient
    var isActive = false

    /**
     * Display 100 and hide 130 give a timer of 30; the value is never null.
     */
    val timer: Int? get() = hideTimeCode - displayTimeCode

    val rightAnswer: Answer? get() = answers?.firstOrNull { it.rightAnswer == true }

    val rightContestantAnswer: ContestantsAnswer? get() = contestantsAnswer?.firstOrNull { it.rightAnswer == true }
}
