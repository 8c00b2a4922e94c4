/*
 * Holds a span of time as a Calendar set to that many milliseconds, formatted in UTC so its hour
 * and minute fields read as elapsed time. Comparison goes through millis, and the add methods
 * change the Calendar in place and return this, so every holder of the instance sees the change.
 */
package ca.dorbevan.core.date

import ca.dorbevan.core.extension.calendarWithTime
import ca.dorbevan.core.extension.minus
import ca.dorbevan.core.extension.plus
import ca.dorbevan.core.extension.toString

import java.io.Serializable
import java.util.Calendar

class Duration(time: Long) : Serializable {
  protected val c: Calendar = calendarWithTime(time)

  constructor() : this(0)

  operator fun plus(other: Duration): Duration = c + other.c
  operator fun minus(other: Duration): Duration = c - other.c
  operator fun compareTo(other: Duration): Int = millis.compareTo(other.millis)

  /**
   * On a tie the argument is returned, so comparing two 90-minute durations yields other.
   */
  fun max(other: Duration): Duration = if (compareTo(other) <= 0) other else this

  override fun toString(): String = toString("H'h'mm")

  fun toString(format: String): String = c.toString(format, "UTC")

  /**
   * Returns the stored Calendar itself, so changes made through it alter this duration.
   */
  val calendar: Calendar
    get() = c

  fun addSeconds(seconds: Int): Duration {
    c.add(Calendar.SECOND, seconds)
    return this
  }

  fun addMinutes(minutes: Int): Duration {
    c.add(Calendar.MINUTE, minutes)
    return this
  }

  fun addHours(hours: Int): Duration {
    c.add(Calendar.HOUR, hours)
    return this
  }

  fun addDays(days: Int): Duration {
    c.add(Calendar.DAY_OF_YEAR, days)
    return this
  }

  fun addWeeks(weeks: Int): Duration {
    c.add(Calendar.WEEK_OF_YEAR, weeks)
    return this
  }

  val millis: Long
    get() = c.timeInMillis
}
