/*
 * Holds an app-wide animation duration as a top-level Long value.
 */
package ca.telvovik.leTricheur

val ANIMATION_DURATION = 400L
