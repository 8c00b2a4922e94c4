// Stand-in for Google Analytics in Google Play Services (com.google.android.gms.analytics):
// GoogleAnalytics, Tracker, HitBuilders. No network: each hit a Tracker sends is kept in its
// public list `hits` (the stand-in for the analytics service), a map with the keys
// "&t" (hit type), "&ec" category, "&ea" action, "&el" label, "&ev" value, "&tid" tracker id,
// plus every parameter set on the tracker with set() (e.g. "&cu").
package com.google.android.gms.analytics

import android.content.Context
import java.util.Collections

class GoogleAnalytics private constructor() {
    /** Every tracker made by newTracker, oldest first. */
    val trackers: MutableList<Tracker> = Collections.synchronizedList(ArrayList())

    fun newTracker(trackingId: String?): Tracker = Tracker(trackingId).also { trackers += it }

    companion object {
        private val instance by lazy { GoogleAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): GoogleAnalytics = instance
    }
}

class Tracker internal constructor(val trackingId: String?) {
    private val params = HashMap<String, String>()

    /** The hits sent, oldest first, each with the tracker's parameters merged in. */
    val hits: MutableList<Map<String, String>> = Collections.synchronizedList(ArrayList())

    @Synchronized
    fun set(key: String, value: String?) {
        if (value == null) params.remove(key) else params[key] = value
    }

    @Synchronized
    fun send(hit: Map<String, String>) {
        val sent = HashMap(params)
        trackingId?.let { sent["&tid"] = it }
        sent.putAll(hit)
        hits += Collections.unmodifiableMap(sent)
    }
}

object HitBuilders {
    class EventBuilder() {
        private val hit = hashMapOf("&t" to "event")

        constructor(category: String?, action: String?) : this() {
            setCategory(category)
            setAction(action)
        }

        fun setCategory(category: String?) = put("&ec", category)
        fun setAction(action: String?) = put("&ea", action)
        fun setLabel(label: String?) = put("&el", label)
        fun setValue(value: Long) = put("&ev", value.toString())
        fun build(): Map<String, String> = HashMap(hit)

        private fun put(key: String, value: String?) = apply {
            if (value == null) hit.remove(key) else hit[key] = value
        }
    }
}
