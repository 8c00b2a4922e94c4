/*
 * Marker event with no data, identified only by its type.
 */
package ca.telvovik.leTricheur.dialog

class UpdateAnswersEvent
