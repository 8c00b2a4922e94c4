/*
 * Holds a single companion string constant, CURRENT_LANGUAGE.
 */
package ca.dorbevan.core.util

class Constants {
    companion object {
        val CURRENT_LANGUAGE = "pref::current_lang"
    }
}
