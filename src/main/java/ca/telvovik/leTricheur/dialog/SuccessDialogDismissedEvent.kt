package ca.telvovik.leTricheur.dialog

/**
 * Posted when ResultCard finishes hiding; right is the recorded answer's userAnswer.right.
 */
data class SuccessDialogDismissedEvent(val right: Boolean)
