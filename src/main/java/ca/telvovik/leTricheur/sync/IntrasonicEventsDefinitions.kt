/*
 * Holds a list of IntrasonicEvent entries, with value equality and copy.
 */
package ca.telvovik.leTricheur.sync

data class IntrasonicEventsDefinitions(val events: List<IntrasonicEvent>)
