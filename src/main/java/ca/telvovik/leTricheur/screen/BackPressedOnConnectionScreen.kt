package ca.telvovik.leTricheur.screen

/**
 * Event class used for when the user pressed back
 */
class BackPressedOnConnectionScreen
