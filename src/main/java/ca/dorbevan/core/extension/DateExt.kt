/*
 * Extensions and factories over java.util Calendar and Date for day-level comparisons, field
 * arithmetic, formatting, parsing and conversion to and from Duration. Day comparisons look only
 * at era, year and day of year, so the time within a day is ignored, while isAfter and isBefore
 * compare exact milliseconds. The add helpers change and return their receiver. startOfDay,
 * startOfWeek and the Duration operators work on a copy made by copy() and leave the original
 * untouched. The Date variants wrap each Date in a fresh default-zone Calendar before comparing.
 */
package ca.dorbevan.core.extension

import ca.dorbevan.core.date.Duration
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.sign

fun Date.isToday() = isSameDay(dateNow())
fun Calendar.isToday() = isSameDay(now())
fun Date.isSameDay(date2: Date) = Calendar.getInstance().apply { time = this@isSameDay }.isSameDay(Calendar.getInstance().apply { time = date2 })
/**
 * Comparing the era as well keeps the same year number in AD and BC from matching. Each calendar's
 * fields are read in its own time zone.
 */
fun Calendar.isSameDay(cal2: Calendar) = get(Calendar.ERA) == cal2.get(Calendar.ERA) && get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
fun Calendar.isNotSameDay(cal2: Calendar) = !isSameDay(cal2)

fun Date.isBeforeDay(date2: Date) = Calendar.getInstance().apply { time = this@isBeforeDay }.isBeforeDay(Calendar.getInstance().apply { time = date2 })
/**
 * Orders by era, then year, then day of year, and returns false for the same day.
 */
fun Calendar.isBeforeDay(cal2: Calendar): Boolean {
  if (this.get(Calendar.ERA) < cal2.get(Calendar.ERA)) return true
  if (this.get(Calendar.ERA) > cal2.get(Calendar.ERA)) return false
  if (this.get(Calendar.YEAR) < cal2.get(Calendar.YEAR)) return true
  if (this.get(Calendar.YEAR) > cal2.get(Calendar.YEAR)) return false
  if (this.get(Calendar.DAY_OF_YEAR) < cal2.get(Calendar.DAY_OF_YEAR)) return true
  return false
}
fun Calendar.isBeforeNow() = this.isBeforeDay(now())

fun Date.isAfterDay(date2: Date) = Calendar.getInstance().apply { time = this@isAfterDay }.isAfterDay(Calendar.getInstance().apply { time = date2 })
/**
 * Returns true as soon as a higher field is strictly greater. For the same day, for example day 40
 * against day 40 of one year, it reaches the innermost check and returns false.
 */
fun Calendar.isAfterDay(cal2: Calendar): Boolean {
  if (this.get(Calendar.ERA) < cal2.get(Calendar.ERA)) return false
  if (this.get(Calendar.ERA) <= cal2.get(Calendar.ERA)) {
    if (this.get(Calendar.YEAR) < cal2.get(Calendar.YEAR)) return false
    if (this.get(Calendar.YEAR) <= cal2.get(Calendar.YEAR)) {
      if (this.get(Calendar.DAY_OF_YEAR) <= cal2.get(Calendar.DAY_OF_YEAR)) return false
    }
  }
  return true
}
fun Calendar.isAfterNow() = this.isAfterDay(now())

fun Calendar.isAfter(cal2: Calendar) = timeInMillis > cal2.timeInMillis
fun Calendar.isBefore(cal2: Calendar) = timeInMillis < cal2.timeInMillis

/**
 * Subtracts the receiver from cal2, then truncates toward zero: 36 hours gives 1, and a cal2 36
 * hours earlier gives -1.
 */
fun Calendar.daysBetween(cal2: Calendar) : Long {
  val diff = cal2.timeInMillis - this.timeInMillis
  return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
}

/**
 * These change the receiver in place, so chained adds build up on the same Calendar. Negative
 * amounts move it backward.
 */
fun Calendar.addMillis(millis: Int) : Calendar = apply { add(Calendar.MILLISECOND, millis) }
fun Calendar.addSeconds(seconds: Int) : Calendar = apply { add(Calendar.SECOND, seconds) }
fun Calendar.addMinutes(minutes: Int) : Calendar = apply { add(Calendar.MINUTE, minutes) }
fun Calendar.addHours(hours: Int) : Calendar = apply { add(Calendar.HOUR, hours) }
fun Calendar.addDays(days: Int) : Calendar = apply { add(Calendar.DAY_OF_YEAR, days)}
fun Calendar.addWeeks(weeks: Int) : Calendar = apply { add(Calendar.WEEK_OF_YEAR, weeks) }
fun Calendar.addYears(years: Int) : Calendar = apply { add(Calendar.YEAR, years) }

fun now() : Calendar = Calendar.getInstance()
/**
 * Copies the default-zone wall-clock fields, from year through second, onto a UTC calendar, so the
 * fields read local time under UTC. Milliseconds keep their UTC-now value.
 */
fun localNow() : Calendar = utcNow().apply {
  val c = now()
  set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND))
}
fun utcNow() : Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
fun dateNow() : Date = now().time
fun millisNow() : Long = now().timeInMillis
/**
 * Uses the default time zone and locale.
 */
fun calendarWithTime(millis: Long) : Calendar = now().apply {
  timeInMillis = millis
}
fun calendarWithDate (date: Date) : Calendar = now().apply {
  time = date
}

fun Calendar.toString (format: String, timeZoneId: String? = null) = time.toString(format, timeZoneId)
fun Date.toString (format: String, timeZoneId: String? = null) : String {
  // Formats in the default locale and, unless timeZoneId is given, the default time zone. An
  // unknown id makes TimeZone.getTimeZone fall back to GMT.
  val sdf = SimpleDateFormat(format)
  timeZoneId?.let { sdf.setTimeZone(TimeZone.getTimeZone(it)) }
  return sdf.format(this)
}
/**
 * Locale.US keeps month and weekday names in English. parse throws ParseException when the start
 * of the string does not match the format.
 */
fun String.parseDate (format: String) : Date = SimpleDateFormat(format, Locale.US).parse(this)
fun String.parseCalendar (format: String) : Calendar = Calendar.getInstance().apply{ time = parseDate(format) }
/**
 * Tries each format in order and returns the first success, swallowing every failure. Only when
 * all formats fail, or none are given, does it throw a generic Exception that lists them.
 */
fun String.parseCalendar (vararg formats: String) : Calendar {
  for (format in formats) {
    try {
      return parseCalendar(format)
    } catch(e: Exception) { }
  }
  throw Exception ("Couldn't parse string ${this} as any of ${formats.joinToString(", ")}")
}

fun startOfCurrentWeek() : Calendar = now().startOfWeek()
/**
 * Zeroes the time, then sets the weekday to the calendar's firstDayOfWeek.
 */
fun Calendar.startOfWeek() : Calendar = startOfDay().apply {
  set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
}
/**
 * Sets HOUR_OF_DAY to 0 and clears minute, second and millisecond to 0.
 */
fun Calendar.startOfDay() : Calendar = copy().apply {
  set(Calendar.HOUR_OF_DAY, 0)
  clear (Calendar.MINUTE)
  clear (Calendar.SECOND)
  clear (Calendar.MILLISECOND)
}
/**
 * Builds a new default-zone Calendar at the same instant, so the receiver's own time zone is not
 * carried over.
 */
fun Calendar.copy() : Calendar = calendarWithDate(time)

/**
 * Wraps the millisecond difference in a Duration: 10:00 minus 09:30 on the same day gives
 * 1,800,000 ms.
 */
operator fun Calendar.minus(other: Calendar) : Duration = Duration (timeInMillis - other.timeInMillis)
operator fun Calendar.plus(other: Calendar) : Duration = Duration (timeInMillis + other.timeInMillis)
/**
 * The span moves the time as a Long: add() takes an Int, which spans past about 24.8 days
 * overflow.
 */
infix operator fun Calendar.plus(duration: Duration) : Calendar = copy().apply { timeInMillis += duration.calendar.timeInMillis }
/**
 * Subtracts duration.calendar.timeInMillis from a copy, leaving the receiver unchanged.
 */
infix operator fun Calendar.minus(duration: Duration) : Calendar = copy().apply { timeInMillis -= duration.calendar.timeInMillis }
fun Calendar.compareTo(another: Calendar) : Int = minus(another).millis.sign

/**
 * Shifts Calendar's 1-based weekday to a 0-based one: SUNDAY (1) gives 0 and SATURDAY (7) gives 6.
 */
val Calendar.dayOfWeek: Int get() = get(Calendar.DAY_OF_WEEK) - 1
val Calendar.hourOfDay: Int get() = get (Calendar.HOUR_OF_DAY)
/**
 * Changes and returns the receiver, so it can be chained with setMinute.
 */
fun Calendar.setHourOfDay (h: Int) : Calendar = apply { set(Calendar.HOUR_OF_DAY, h) }
val Calendar.minute: Int get() = get (Calendar.MINUTE)
fun Calendar.setMinute (m: Int) = apply { set (Calendar.MINUTE, m) }
