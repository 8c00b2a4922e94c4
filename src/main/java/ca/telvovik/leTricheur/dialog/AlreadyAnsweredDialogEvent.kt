/*
 * AlreadyAnsweredDialog posts this with true when its continue button is tapped.
 */
package ca.telvovik.leTricheur.dialog

data class AlreadyAnsweredDialogEvent(val dismiss: Boolean?)
