/*
 * Gives the UI language, "fr" for French locales and "en" for all others, and checks the running
 * SDK against KitKat and Lollipop.
 */
package ca.dorbevan.core.util

import android.os.Build
import java.util.Locale

val currentLanguage: String get() {
    val locale = Locale.getDefault()

    return if (locale.language == "fr") "fr" else "en"
}

fun kitkatOrHigher(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
}

fun lollipopOrHigher(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}
