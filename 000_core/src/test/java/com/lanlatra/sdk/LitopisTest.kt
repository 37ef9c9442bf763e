/*
 * Tests the date helpers behind date cards. LitopisDateValue.parse accepts only real dates in
 * strict ISO form, and month arithmetic clamps the day. LitopisCalendar picks the first weekday
 * and weekday labels from the locale, and builds a month grid of whole weeks whose cells are
 * flagged outside-month, selected or disabled.
 */
package com.lanlatra.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LitopisTest {
    private fun date(iso: String) = LitopisDateValue.parse(iso)!!

    @Test
    fun parseRefusesImpossibleDatesAndMonthsMove() {
        assertEquals(LitopisDateValue(2024, 2, 29), date("2024-02-29"))
        // Refused: 29 February of a non-leap year, month 13, 31 April, an unpadded month, a
        // two-digit year, an empty string and null.
        listOf("2023-02-29", "2024-13-01", "2024-04-31", "2024-1-01", "24-01-01", "", null).forEach { assertNull(it, LitopisDateValue.parse(it)) }
        // 31 January plus one month clamps to the last day of February, which is the 29th in 2024.
        assertEquals("2024-02-29", date("2024-01-31").addingMonths(1)!!.iso)
        assertEquals("2023-12-15", date("2024-01-15").addingMonths(-1)!!.iso)
        assertEquals("2024-03", date("2024-03-09").monthISO)
        // A value made from free text has no calendar date, so it cannot move by months.
        assertNull(LitopisDateValue("typed", "typed").addingMonths(1))
    }

    @Test
    fun firstDayOfWeekAndLabelsFollowTheLocale() {
        // Weekday numbers run from 1 for Monday to 7 for Sunday, as the Sunday-first labels of
        // en-US show.
        assertEquals(7, LitopisCalendar.firstDayOfWeek("en-US"))
        assertEquals(1, LitopisCalendar.firstDayOfWeek("de-DE"))
        assertEquals(listOf("Sun", "Mon"), LitopisCalendar.weekdayLabels("en-US", 7).take(2).map { it.shortLabel })
        assertEquals("Montag", LitopisCalendar.weekdayLabels("de-DE", 1).first().accessibilityLabel)
    }

    @Test
    fun monthGridMarksOutsideSelectedRangeAndAvailability() {
        // March 2024 starts on a Friday: a Monday-first grid opens with four February days.
        val weeks = LitopisCalendar.createCalendarGrid(
            date("2024-03-01"), date("2024-03-12"), date("2024-03-05"), 1,
            minDate = date("2024-03-04"), maxDate = date("2024-03-28"), availableDates = setOf("2024-03-03", "2024-03-12", "2024-03-29"),
        )
        val days = weeks.flatten()
        // Four February days plus 31 March days fill 35 cells, which is five weeks of seven.
        assertEquals(5, weeks.size)
        assertEquals("2024-02-26", days.first().date!!.iso)
        assertEquals(listOf(true, false), listOf(days[3].outsideMonth, days[4].outsideMonth))
        assertEquals(listOf("2024-03-12"), days.filter { it.selected }.map { it.date!!.iso })
        // Only 12 March is both between minDate and maxDate and in availableDates; 3 March falls
        // before minDate and 29 March after maxDate.
        assertEquals(listOf("2024-03-12"), days.filterNot { it.disabled }.map { it.date!!.iso })
        val sundayFirst = LitopisCalendar.createCalendarGrid(date("2024-03-01"), null, date("2024-03-05"), 7, null, null)
        assertEquals("2024-02-25", sundayFirst[0][0].date!!.iso)
        // With no bounds and no availability set, no cell is disabled.
        assertEquals(0, sundayFirst.flatten().count { it.disabled })
    }
}
