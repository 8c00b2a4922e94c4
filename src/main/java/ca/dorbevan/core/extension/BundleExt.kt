/*
 * Adds Bundle setters that store one value and return the same Bundle for chaining, plus a copy
 * into a map of each value's toString text.
 */
package ca.dorbevan.core.extension

import android.os.Bundle
import java.io.Serializable

fun Bundle.withString(key: String, value: String): Bundle {
    putString(key, value)
    return this
}

fun Bundle.withInt(key: String, value: Int): Bundle {
    putInt(key, value)
    return this
}

fun Bundle.withBoolean(key: String, value: Boolean): Bundle {
    putBoolean(key, value)
    return this
}

fun Bundle.withSerializable(key: String, value: Serializable): Bundle {
    putSerializable(key, value)
    return this
}

fun Bundle.withLong(key: String, value: Long): Bundle {
    putLong(key, value)
    return this
}

fun Bundle.toMutableMap(): MutableMap<String, String> {
    val m = HashMap<String, String>()
    for (key in keySet()) {
        // A null value becomes the text "null".
        m[key] = get(key).toString()
    }
    return m
}
