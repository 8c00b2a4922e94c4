/*
 * Declares an event type with no fields, so its instances carry no data.
 */
package ca.telvovik.leTricheur.dialog

class ClickedTricheurEvent
