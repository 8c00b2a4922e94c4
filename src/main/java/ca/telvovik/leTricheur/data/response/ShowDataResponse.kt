/*
 * Bundles the contestants, questions, advertisements, contestantIdTricheur and game result time
 * code of a show in one serializable object.
 */
package ca.telvovik.leTricheur.data.response

import ca.telvovik.leTricheur.data.model.Advertisement
import ca.telvovik.leTricheur.data.model.Contestant
import ca.telvovik.leTricheur.data.model.Question
import java.io.Serializable

class ShowDataResponse(
        val contestants: List<Contestant>,
        val questions: List<Question>,
        val contestantIdTricheur: Int,
        val gameResultTimeCode: Int,
        val advertisements: List<Advertisement>
) : Serializable
