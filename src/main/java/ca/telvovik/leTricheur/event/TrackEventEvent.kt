/*
 * Analytics events, each a category, action and label triple. Every constant is one shared
 * instance, so withValue and withLabel change it in place and return it for chaining, and the
 * change stays for later posts of that constant.
 */
package ca.telvovik.leTricheur.event

/**
 * A constant that gives no label gets an empty string, and value starts at 0 until withValue sets
 * it.
 */
enum class TrackEventEvent(var category: String, var action: String = "", var label: String? = "", var value: Long? = 0) {
    PLAY_NOW("app", "tap_bouton", "jouer maintenant"),
    HELP("app", "tap_bouton", "aide"),
    SETTING("app", "tap_bouton", "parametres"),
    FIRST_QUESTION("app_jeu", "question", "1"),
    THREE_QUESTIONS("app_jeu", "question", "3"),
    SIX_QUESTIONS("app_jeu", "question", "6"),
    ALL_QUESTIONS("app_jeu", "question", "9"),
    BET_ON_PLAYER("app", "tap_bouton", "miser_joueur "),
    SHARE_FACEBOOK("app", "tap_bouton", "facebook"),
    SHARE_INSTAGRAM("app", "tap_bouton", "instagram");

    fun withValue(value: Long) = apply { this.value = value }

    fun withLabel(label: String?) = apply { this.label = label }
}
