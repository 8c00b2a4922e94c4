/*
 * A Serializable wrapper around a Calendar that offers comparisons, day and hour fields, day
 * differences and formatting; addSeconds and setDate change it in place, so use copy() before
 * changing a shared value.
 */
package ca.dorbevan.core.util

import ca.dorbevan.core.extension.addSeconds
import ca.dorbevan.core.extension.calendarWithDate
import ca.dorbevan.core.extension.daysBetween
import ca.dorbevan.core.extension.isAfter
import ca.dorbevan.core.extension.isBefore
import ca.dorbevan.core.extension.parseDate
import ca.dorbevan.core.extension.toString

import java.io.Serializable
import java.util.Calendar

/**
 * The primary constructor keeps the caller's Calendar, so later changes to that Calendar show
 * through here.
 */
class MutableDateTime(private val calendar: Calendar) : Serializable {

    constructor() : this(Calendar.getInstance())
    constructor(millis: Long) : this(Calendar.getInstance()) { calendar.timeInMillis = millis }

    companion object {
        fun fromString(data : String, format : String) : MutableDateTime {
            val d = data.parseDate(format)
            return MutableDateTime(calendarWithDate(d))
        }

        fun now() : MutableDateTime {
            return MutableDateTime(Calendar.getInstance())
        }
    }

    fun isAfter(m2: MutableDateTime): Boolean {
        return calendar.isAfter(m2.calendar)
    }

    fun isBefore(m2: MutableDateTime): Boolean {
        return calendar.isBefore(m2.calendar)
    }

    fun getMillis(): Long {
        return calendar.timeInMillis
    }

    /**
     * Returns this rather than a new value, so calls can be chained on the same instance.
     */
    fun addSeconds( seconds: Int ) : MutableDateTime {
        calendar.addSeconds(seconds)
        return this
    }

    /**
     * Passes the current Date to calendarWithDate instead of sharing this calendar object.
     */
    fun copy() : MutableDateTime {
        val d = calendar.getTime()
        return MutableDateTime( calendarWithDate(d) )
    }

    fun setDate( date: Long ) {
        calendar.timeInMillis = date
    }

    fun dayOfYear() : Int {
        return calendar.get(Calendar.DAY_OF_YEAR)
    }

    fun hourOfDay() : Int {
        return calendar.get(Calendar.HOUR_OF_DAY)
    }

    fun daysBetween( date2: MutableDateTime ) : Long {
        return calendar.daysBetween(date2.calendar)
    }

    override fun toString(): String {
        // Formats with the pattern yyyy/MM/dd HH:mm:ss through the toString extension for
        // Calendar.
        return calendar.toString("yyyy/MM/dd HH:mm:ss")
    }
}
