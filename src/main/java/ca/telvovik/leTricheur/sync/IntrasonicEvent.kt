/*
 * Splits a dash-separated id into event type, question number, action and timer parts, keeping the
 * time alongside.
 */
package ca.telvovik.leTricheur.sync

import ca.dorbevan.core.extension.orZero
import kotlin.math.floor

data class IntrasonicEvent(val id: String, val time: Double) {

    // Fourth dash-separated part of the id, rounded down
    @delegate:Transient
    val timerValue: Float by lazy {
        floor(idParts.getOrNull(3)?.toDouble().orZero()).toFloat()
    }

    @Transient
    val eventType: String?
    @Transient
    val questionId: Int?
    @Transient
    val action: String?

    @Transient
    var idParts: List<String> = emptyList()

    init {
        idParts = id.split("-")
        eventType = idParts.getOrNull(0)
        // A missing part gives null, but a non-numeric one throws at construction; "q-7-show-12.9"
        // gives 7 and timerValue 12.
        questionId = idParts.getOrNull(1)?.toInt()
        action = idParts.getOrNull(2)
    }

}
