/*
 * Checks the date extensions and types: parsing and formatting across time zones, MutableDateTime
 * arithmetic, Duration formatting and arithmetic with Calendars, day-level comparisons, and number
 * and text formatting. Results are fixed strings and numbers, so each assertion doubles as a
 * worked example of the rule it tests.
 */
package ca.dorbevan.core.extension

import android.view.View
import android.widget.TextView
import ca.dorbevan.core.date.Duration
import ca.dorbevan.core.util.MutableDateTime
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DateExtTest {

    @Test
    fun parseAndFormatAcrossTimeZones() {
        val d = "2017-03-05T23:30:00+0000".parseDate("yyyy-MM-dd'T'HH:mm:ssZ")
        assertEquals("2017-03-05 23:30", d.toString("yyyy-MM-dd HH:mm", "UTC"))
        // Toronto is UTC-5 on this date, before daylight time starts, so 23:30 UTC shows as 18:30.
        assertEquals("2017-03-05 18:30", d.toString("yyyy-MM-dd HH:mm", "America/Toronto"))
        // Tokyo is UTC+9, so the same instant falls on the next day at 08:30.
        assertEquals("2017-03-06 08:30", calendarWithDate(d).toString("yyyy-MM-dd HH:mm", "Asia/Tokyo"))
        // The patterns are tried in turn: the first fails on this text and the second matches.
        val c = "05/03/2017".parseCalendar("yyyy-MM-dd", "dd/MM/yyyy")
        assertEquals(listOf(2017, Calendar.MARCH, 5), listOf(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)))
        // When no pattern matches, an exception is thrown rather than a default date returned.
        assertThrows(Exception::class.java) { "nope".parseCalendar("yyyy-MM-dd", "dd/MM/yyyy") }
        val m = MutableDateTime.fromString("2016-12-31 23:59:30", "yyyy-MM-dd HH:mm:ss")
        // copy() keeps m unchanged, while 40 seconds take the copy across the year boundary.
        val copy = m.copy().addSeconds(40)
        assertEquals("2016/12/31 23:59:30", m.toString()); assertEquals("2017/01/01 00:00:10", copy.toString())
        assertTrue(copy.isAfter(m)); assertTrue(m.isBefore(copy)); assertEquals(1, copy.dayOfYear())
        // 50 hours count as 2 days, so daysBetween counts whole 24-hour spans; counting calendar
        // dates would give 3.
        assertEquals(2L, m.daysBetween(MutableDateTime(m.getMillis() + 50 * 3600_000L)))
    }

    @Test
    fun durationsFormatInMinutesAndAdd() {
        // 125 000 ms is 2 minutes and 5 seconds.
        assertEquals("2:05", Duration(125_000).toString("m:ss"))
        assertEquals("1h05", Duration().addHours(1).addMinutes(5).toString())
        val sum = Duration(60_000) + Duration(5_000)
        assertEquals(65_000L, sum.millis)
        assertEquals(55_000L, (Duration(60_000) - Duration(5_000)).millis)
        assertTrue(Duration(2) > Duration(1))
        val one = Duration(1); val other = Duration(1)
        // On a tie, max returns its argument; otherwise it returns the larger of the two.
        assertSame(other, one.max(other)); assertSame(one, one.max(Duration(0)))
        val weeks = Duration().addWeeks(4)
        assertTrue(weeks > one); assertSame(weeks, one.max(weeks))
        val start = calendarWithTime(1_000_000)
        // Adding a Duration to a Calendar and then subtracting the same Calendar gives the
        // Duration back.
        assertEquals(61_000L, ((start + Duration(61_000)) - start).millis)
        assertEquals(1_000_000 - 61_000L, (start - Duration(61_000)).timeInMillis)
        // 2 592 000 000 ms (30 days) is beyond Int range, so these check that the sums are done on
        // longs.
        assertEquals(1_000_000 + 2_592_000_000L, (start + Duration(2_592_000_000)).timeInMillis)
        assertEquals(1_000_000 - 2_592_000_000L, (start - Duration(2_592_000_000)).timeInMillis)
        // The operators leave start untouched.
        assertEquals(1_000_000L, start.timeInMillis)
    }

    @Test
    fun dayComparisonsIgnoreTimeOfDay() {
        // eve is 23:00 on 31 December 2016; morning is 01:00 the next day, and later is 23:30 the
        // same day.
        val eve = Calendar.getInstance().apply { set(2016, Calendar.DECEMBER, 31, 23, 0) }
        val morning = eve.copy().addHours(2)
        val later = eve.copy().addMinutes(30)
        assertTrue(eve.isBeforeDay(morning)); assertFalse(morning.isBeforeDay(eve))
        assertTrue(morning.isAfterDay(eve)); assertFalse(eve.isAfterDay(morning))
        // Half an hour apart on the same date counts as neither before nor after.
        assertFalse(eve.isBeforeDay(later)); assertFalse(later.isAfterDay(eve))
        assertTrue(eve.isSameDay(later)); assertTrue(eve.isNotSameDay(morning))
        assertTrue(eve.time.isBeforeDay(morning.time)); assertTrue(morning.time.isAfterDay(eve.time))
        // A year back plus 300 days lands in late October 2016, still before eve's day.
        assertTrue(eve.copy().addYears(-1).addDays(300).isBeforeDay(eve))
        // Two hours across midnight give 0, and 25 hours back give -1, again counting whole days
        // of elapsed time.
        assertEquals(0L, eve.daysBetween(morning)); assertEquals(-1L, morning.daysBetween(eve.copy().addHours(-23)))
        val start = later.startOfDay()
        // startOfDay returns a value at midnight of the same date, and later keeps its 30 minutes.
        assertEquals(listOf(0, 0, 31), listOf(start.hourOfDay, start.minute, start.get(Calendar.DATE)))
        assertEquals(30, later.minute)
        // 31 December 2016 is a Saturday, for which dayOfWeek gives 6, not Calendar.SATURDAY's 7.
        assertEquals(6, eve.dayOfWeek)
        assertTrue(now().isToday()); assertFalse(now().addDays(1).isToday())
    }

    @Test
    fun numbersAndTextFormat() {
        // Sets the US locale so decimals are written with a period.
        Locale.setDefault(Locale.US)
        // format drops trailing zeros: 3.10 gives 3.1 and 3.0 gives 3.
        assertEquals("3.1", 3.10.format(2)); assertEquals("3", 3.0.format(2)); assertEquals("3.1", 3.14.formatOne(1))
        assertEquals("007", 7.format("%03d"))
        // Halves round toward positive infinity: 2.5 becomes 3 and -2.5 becomes -2.
        assertEquals(3L, 2.5.round()); assertEquals(-2L, (-2.5).round())
        assertTrue((-4).isEven()); assertTrue((-3).isOdd()); assertTrue(5L.isOdd())
        assertEquals(0, (null as Int?).orZero())
        assertTrue(1.5f.between(1f, 2f))
        assertEquals("Le Grand Jeu", "le grand jeu".toTitleCase())
        // Leading and repeated spaces are dropped.
        assertEquals("Le Grand Jeu", " le  grand jeu".toTitleCase())
        // A space becomes +, & becomes %26 and é is encoded as its two UTF-8 bytes.
        assertEquals("a+b%26c%C3%A9", "a b&cé".urlencode())
        assertEquals("bold", "<b>bold</b>".fromHtml().toString())
        val ctx = RuntimeEnvironment.getApplication()
        val tv = TextView(ctx); val label = View(ctx)
        // The literal text "Null" counts as empty and hides both the view and its label.
        tv.setTextOrHide("Null", label)
        assertEquals(View.GONE, tv.visibility); assertEquals(View.GONE, label.visibility)
        tv.setTextOrHide("hi", label)
        assertEquals(View.VISIBLE, tv.visibility); assertEquals(View.VISIBLE, label.visibility); assertEquals("hi", tv.text.toString())
        tv.setTextOrHide(" ")
        assertEquals(View.GONE, tv.visibility)
    }
}
