/*
 * Event naming a detected show id, with new and restart flags; restart defaults false.
 */
package ca.telvovik.leTricheur.sync

data class ShowDetectedEvent(public val showId: Long, public val new: Boolean, public val restart: Boolean = false)
