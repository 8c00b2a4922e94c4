package ca.telvovik.leTricheur.dialog

/**
 * key carries userAnswer.right when ResultCard finishes hiding.
 */
data class SuccessDialogDismissedEvent(val key: Boolean)
