/*
 * Maps true to byte 1 and false to byte 0.
 */
package ca.dorbevan.core.extension

fun Boolean.toByte() = if (this) 1.toByte() else 0.toByte()
