/*
 * Event whose flag defaults to true, asking for the desync dialog.
 */
package ca.telvovik.leTricheur.sync

data class DesyncedEvent(val showDesyncDialog: Boolean = true)
