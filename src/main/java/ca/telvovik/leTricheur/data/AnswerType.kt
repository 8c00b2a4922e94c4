package ca.telvovik.leTricheur.data

/**
 * What a UserAnswer records: an answer, a bet on a contestant, or the tricheur vote.
 */
enum class AnswerType {
    ANSWER,
    CONTESTANT,
    TRICHEUR
}
