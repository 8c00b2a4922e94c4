/*
 * Wraps Android logging, an event bus, Handler scheduling, Bundle building and random values as
 * top-level and Any extension functions. The extension log calls tag each message with the
 * receiver's full class name. The delay, repeat and frame-skip helpers all post to one shared
 * Handler, and cancelling means removing a returned Runnable from it. Bundles are filled either by
 * chainable setters or by matching each pair's value type.
 */
package ca.dorbevan.core.extension

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import ca.dorbevan.core.util.BusProvider
import java.io.Serializable
import java.util.Random

/**
 * Made when this file's class is first loaded, so it uses that thread's Looper, which must exist.
 */
val handler = Handler()
private val rnd = Random()

fun v(tag: String, message: String) {
    Log.v(tag, message)
}

fun d(tag: String, message: String) {
    Log.d(tag, message)
}

fun i(tag: String, message: String) {
    Log.i(tag, message)
}

@JvmName("iFrom")
fun i(source: Any, message: String) = source.i(message)

fun w(tag: String, message: String) {
    Log.w(tag, message)
}

fun e(tag: String, message: String) {
    Log.e(tag, message)
}

fun wtf(tag: String, message: String) {
    Log.wtf(tag, message)
}

fun Any.v(message: String) {
    Log.v(this.javaClass.name, message)
}

fun Any.d(message: String) {
    Log.d(this.javaClass.name, message)
}

fun Any.i(message: String) {
    Log.i(this.javaClass.name, message)
}

fun Any.w(message: String) {
    Log.w(this.javaClass.name, message)
}

fun Any.e(message: String) {
    Log.e(this.javaClass.name, message)
}

fun Any.w(message: String, ex: Throwable?) {
    Log.w(this.javaClass.name, message, ex)
}

fun Any.e(message: String, ex: Throwable?) {
    Log.e(this.javaClass.name, message, ex)
}

fun Any.wtf(message: String) {
    Log.wtf(this.javaClass.name, message)
}

/**
 * The check keeps a second call from registering the same object twice.
 */
fun Any.registerForEvents() {
    if (!BusProvider.isRegistered(this))
        BusProvider.register(this)
}

fun Any.unregisterForEvents() {
    if (BusProvider.isRegistered(this))
        BusProvider.unregister(this)
}

fun Any.isRegisteredForEvents() = BusProvider.isRegistered(this)

fun postEvent(event: Any) {
    BusProvider.post(event)
}

fun postStickyEvent(event: Any) {
    BusProvider.postSticky(event)
}

fun delay(time: Long, func: () -> Unit): Runnable {
    val r = Runnable {
        func()
    }
    handler.postDelayed(r, time)
    return r
}

/**
 * The first run is posted at once; each later run follows time ms after the last, and a false
 * return ends the loop.
 */
fun repeatDelayed(time: Long, func: () -> Boolean): Runnable {
    val r = object : Runnable {
        override fun run() {
            if (func())
                handler.postDelayed(this, time)
        }
    }
    handler.post(r)
    return r
}

/**
 * Returns func itself, not the posted Runnable, so the result cannot be passed to cancelRepeat.
 */
fun skipFrame(func: () -> Unit): () -> Unit {
    handler.post {
        func()
    }
    return func
}

fun Any.cancelDelay(r: Runnable?) {
    r?.let { cancelRepeat(it) }
}

fun Runnable.cancelDelay() {
    cancelRepeat(this)
}

fun Any.cancelRepeat(r: Runnable?) {
    r?.let { handler.removeCallbacks(it) }
}

fun Runnable.cancelRepeat() {
    cancelRepeat(this)
}

fun Any.cancelAllRepeat() {
    // A null token removes every pending callback on the shared handler, including those posted by
    // other callers.
    handler.removeCallbacksAndMessages(null)
}

fun Any.bundleWithString(key: String, value: String) = Bundle().withString(key, value)

fun Any.bundleWithInt(key: String, value: Int) = Bundle().withInt(key, value)

fun Any.bundleWithBoolean(key: String, value: Boolean) = Bundle().withBoolean(key, value)

fun Any.bundleWithSerializable(key: String, value: Serializable) = Bundle().withSerializable(key, value)

fun Any.bundleWithLong(key: String, value: Long) = Bundle().withLong(key, value)

fun Any.emptyBundle() = Bundle()

fun bundleWith(vararg params: Pair<String, Any?>) = bundleFromPairs(params)

/**
 * Null values add nothing and unlisted types are cast to Serializable, throwing ClassCastException
 * otherwise; e.g. ("id" to 5L) goes to putLong, and a repeated key keeps the last value.
 */
fun bundleFromPairs(params: Array<out Pair<String, Any?>>?): Bundle {
    val bundle = Bundle()
    params?.forEach {
        when (it.second) {
            null -> Unit
            is Int -> bundle.putInt(it.first, it.second as Int)
            is Long -> bundle.putLong(it.first, it.second as Long)
            is String -> bundle.putString(it.first, it.second as String)
            is Float -> bundle.putFloat(it.first, it.second as Float)
            is Double -> bundle.putDouble(it.first, it.second as Double)
            is Char -> bundle.putChar(it.first, it.second as Char)
            is Short -> bundle.putShort(it.first, it.second as Short)
            is Boolean -> bundle.putBoolean(it.first, it.second as Boolean)
            else -> bundle.putSerializable(it.first, it.second as Serializable)
        }
    }

    return bundle
}

@JvmName("bundleFromVarargPairs")
fun bundleFromPairs(vararg params: Pair<String, Any?>) = bundleFromPairs(params)

/**
 * Inside this package it hides the standard with and returns Unit, not the block's result.
 */
inline fun <T> with(t: T, body: T.() -> Unit) = body.invoke(t)

fun randomColor() = Color.argb(
        255,
        rnd.nextInt(256),
        rnd.nextInt(256),
        rnd.nextInt(256))

/**
 * The bound is inclusive: randomInt(3) gives 0 to 3, and a max below 0 makes nextInt throw.
 */
fun randomInt(max: Int) = rnd.nextInt(max + 1)

fun randomBoolean() = randomInt(1) == 0
