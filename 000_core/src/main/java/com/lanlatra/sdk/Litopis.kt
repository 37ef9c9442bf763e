package com.lanlatra.sdk

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * A calendar date as its ISO text and the text shown for it. Built from year, month and day both
 * are the ISO date; [parse] accepts only real dates.
 */
public data class LitopisDateValue(
    public val iso: String,
    public val display: String,
) {
    public constructor(year: Int, month: Int, day: Int) : this(isoOf(year, month, day), isoOf(year, month, day))

    public val year: Int get() = iso.substringBefore('-').toIntOrNull() ?: 0
    public val month: Int get() = iso.split('-').getOrNull(1)?.toIntOrNull() ?: 0
    public val day: Int get() = iso.split('-').getOrNull(2)?.toIntOrNull() ?: 0

    /** `YYYY-MM`. */
    public val monthISO: String get() = iso.take(7)

    /** The same day [count] months on, clamped to the month's length; null where no date results. */
    public fun addingMonths(count: Int): LitopisDateValue? =
        runCatching { LocalDate.of(year, month, day).plusMonths(count.toLong()).toDateValue() }.getOrNull()

    public companion object {
        private val ISO = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$")

        public fun parse(value: String?): LitopisDateValue? {
            val match = ISO.matchEntire(value?.trim() ?: return null) ?: return null
            val (year, month, day) = match.destructured
            return runCatching { LocalDate.of(year.toInt(), month.toInt(), day.toInt()).toDateValue() }.getOrNull()
        }

        private fun isoOf(year: Int, month: Int, day: Int) =
            "%04d-%02d-%02d".format(Locale.ROOT, year, month, day)
    }
}

internal fun LocalDate.toDateValue() = LitopisDateValue(year, monthValue, dayOfMonth)

public data class LitopisWeekdayLabel(
    public val shortLabel: String,
    public val accessibilityLabel: String,
)

/** One cell of a month grid; [date] is null for no cell. */
public data class LitopisCalendarDay(
    public val date: LitopisDateValue?,
    public val outsideMonth: Boolean,
    public val selected: Boolean,
    public val today: Boolean,
    public val disabled: Boolean,
)

public object LitopisCalendar {
    /** 1 (Monday) to 7 (Sunday), as the locale's calendar starts its week. */
    public fun firstDayOfWeek(locale: String?): Int =
        WeekFields.of(locale(locale)).firstDayOfWeek.value

    public fun weekdayLabels(locale: String?, firstDayOfWeek: Int): List<LitopisWeekdayLabel> =
        (0 until 7).map { offset ->
            val day = DayOfWeek.of(firstDayOfWeek).plus(offset.toLong())
            LitopisWeekdayLabel(day.getDisplayName(TextStyle.SHORT, locale(locale)), day.getDisplayName(TextStyle.FULL, locale(locale)))
        }

    /**
     * Whole weeks covering [displayedMonth], days of the neighbouring months marked outside. A day
     * before [minDate], after [maxDate], or missing from [availableDates] (where given, as ISO dates)
     * is disabled.
     */
    public fun createCalendarGrid(
        displayedMonth: LitopisDateValue,
        selectedDate: LitopisDateValue?,
        today: LitopisDateValue,
        firstDayOfWeek: Int,
        minDate: LitopisDateValue?,
        maxDate: LitopisDateValue?,
        availableDates: Set<String>? = null,
    ): List<List<LitopisCalendarDay>> {
        val first = LocalDate.of(displayedMonth.year, displayedMonth.month, 1)
        val start = first.minusDays(((first.dayOfWeek.value - firstDayOfWeek + 7) % 7).toLong())
        val weeks = (first.lengthOfMonth() + first.toEpochDay().minus(start.toEpochDay()).toInt() + 6) / 7
        return (0 until weeks).map { week ->
            (0 until 7).map { index ->
                val date = start.plusDays((week * 7 + index).toLong())
                val value = date.toDateValue()
                LitopisCalendarDay(
                    date = value,
                    outsideMonth = date.monthValue != first.monthValue,
                    selected = value == selectedDate,
                    today = value == today,
                    disabled = (minDate != null && value.iso < minDate.iso) ||
                        (maxDate != null && value.iso > maxDate.iso) ||
                        (availableDates != null && value.iso !in availableDates),
                )
            }
        }
    }

    private fun locale(tag: String?): Locale = if (tag.isNullOrBlank()) Locale.getDefault() else Locale.forLanguageTag(tag)
}
