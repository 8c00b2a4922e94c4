/*
 * Small numeric helpers: decimal formatting, rounding, min and max, absolute value, parity and
 * null-to-zero defaults.
 */
package ca.dorbevan.core.extension

import java.text.DecimalFormat

/**
 * Keeps at most digits decimals and drops trailing zeros: 3.10 gives "3.1", 3.0 gives "3".
 */
fun Double.format(digits: Int) = DecimalFormat("#.##").apply { maximumFractionDigits = digits }.format(this)

/**
 * maximumFractionDigits overrides the pattern, so this behaves like format: 3.14159.formatOne(3)
 * gives "3.142" with DecimalFormat's default half-even rounding.
 */
fun Double.formatOne(digits: Int) = DecimalFormat("#.#").apply { maximumFractionDigits = digits }.format(this)

fun Int.format(format: String) = String.format(format, this)

/**
 * Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
 */
fun Double.round(): Long = Math.round(this)
fun Float.round(): Int = Math.round(this)

fun Int.max(other: Int) = Math.max(this, other)
fun Int.min(other: Int) = Math.min(this, other)

fun Double.max(other: Double) = Math.max(this, other)
fun Double.min(other: Double) = Math.min(this, other)

fun Long.max(other: Long) = Math.max(this, other)
fun Long.min(other: Long) = Math.min(this, other)

fun Float.max(other: Float) = Math.max(this, other)
fun Float.min(other: Float) = Math.min(this, other)

/**
 * Both ends are inclusive; when a is greater than b the range is empty and the result is false.
 */
fun Float.between(a: Float, b: Float) = this in a..b

fun Float.abs(): Float = Math.abs(this)
fun Double.abs(): Double = Math.abs(this)
fun Int.abs(): Int = Math.abs(this)
fun Long.abs(): Long = Math.abs(this)

/**
 * Works for negatives too: -3 % 2 is -1, so -3 is not even and isOdd returns true.
 */
fun Int.isEven() = (this % 2 == 0)
fun Int.isOdd() = !isEven()

fun Long.isEven() = (this % 2 == 0L)
fun Long.isOdd() = !isEven()

fun Int?.orZero() = this ?: 0
fun Long?.orZero() = this ?: 0L
fun Double?.orZero() = this ?: 0.0
fun Float?.orZero() = this ?: 0f
