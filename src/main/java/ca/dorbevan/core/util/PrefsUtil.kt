/*
 * Stores objects in preferences as Gson JSON strings and reads them back by key and class, falling
 * back to a default.
 */
package ca.dorbevan.core.util

import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs

object PrefsUtil {

    fun putObject(key: String, obj: Any) {
        Prefs.putString(key, Gson().toJson(obj))
    }

    @JvmOverloads
    fun <T> getObject(key: String, clazz: Class<T>, defaultValue: T? = null): T {
        val s = Prefs.getString(key, null)
        if (s != null) {
            val data = Gson().fromJson(s, clazz)

            if (data != null) {
                return data
            }
        }

        // If nothing is stored or the JSON decodes to null, the default is returned; with no
        // default a NullPointerException is thrown.
        return defaultValue ?: throw NullPointerException()
    }
}
