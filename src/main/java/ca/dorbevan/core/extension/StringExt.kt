/*
 * String helpers for title case, UTF-8 URL encoding and HTML parsing.
 */
package ca.dorbevan.core.extension

import android.text.Html
import android.text.Spanned

import java.net.URLEncoder

/**
 * Only the first character of each word is uppercased, the rest is kept: "hello  wORLD" gives
 * "Hello WORLD".
 */
fun String.toTitleCase(): String {
    // Empty words, from leading or repeated spaces, are dropped.
    val words = split(" ".toRegex()).filter { it.isNotEmpty() }.toTypedArray()
    val sb = StringBuffer()
    for (i in words.indices) {
        sb.append(Character.toUpperCase(words[i][0]))
        sb.append(words[i].substring(1)).append(" ")
    }
    return sb.toString().trim()
}

/**
 * Form encoding, so a space becomes "+".
 */
fun String.urlencode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

@Suppress("DEPRECATION")
fun String.fromHtml(): Spanned = Html.fromHtml(this)
