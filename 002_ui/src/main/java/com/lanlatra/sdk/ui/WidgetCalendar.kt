/*
 * Draws an accessible weekday header row and provides week-based date helpers for a calendar
 * widget. The header takes its labels and column order from LitopisCalendar.weekdayLabels. The
 * helpers reparse each LitopisDateValue's iso text and do the arithmetic with java.time.LocalDate.
 * A week start from calendarWeekStart can feed calendarDays, and each resulting day can then be
 * checked against an optional range with calendarIsSelectable. Input that does not parse falls
 * back to the input itself, to null days or to not selectable.
 */
package com.lanlatra.sdk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

import com.lanlatra.sdk.LitopisCalendar
import com.lanlatra.sdk.LitopisDateRange
import com.lanlatra.sdk.LitopisDateValue
import com.lanlatra.sdk.WidgetSpacing
import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Accessible weekday header using [LitopisCalendar] order.
 */
@Composable
fun WidgetCalendarWeekdayHeader(
    locale: String?,
    firstDayOfWeek: Int,
    spacing: WidgetSpacing,
) {
    // The column order comes from LitopisCalendar for this locale and firstDayOfWeek; nothing here
    // reorders it.
    val labels = LitopisCalendar.weekdayLabels(locale, firstDayOfWeek)
    // mergeDescendants merges the cells' semantics into this row, so accessibility services treat
    // the header as one node.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(spacing.xs()),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives every cell an equal share of the width left after the xs spacing, and a
        // screen reader gets accessibilityLabel instead of shortLabel.
        labels.forEach { label ->
            Text(
                text = label.shortLabel,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .weight(1f)
                    .semantics { contentDescription = label.accessibilityLabel },
            )
        }
    }
}

/** The Monday of [date]'s week. */
internal fun calendarWeekStart(date: LitopisDateValue): LitopisDateValue =
    LitopisDateValue.parse(date.iso)?.let { value ->
        LocalDate.of(value.year, value.month, value.day).with(DayOfWeek.MONDAY)
            .let { LitopisDateValue(it.year, it.monthValue, it.dayOfMonth) }
    } ?: date

/** The first day of the month after [date]'s. */
internal fun calendarNextMonth(date: LitopisDateValue): LitopisDateValue =
    LitopisDateValue(date.year, date.month, 1).addingMonths(1) ?: date

/** The seven days from [weekStart]; none where it is no real date. */
internal fun calendarDays(weekStart: LitopisDateValue): List<LitopisDateValue?> {
    // An unparseable start still gives seven entries, all null, so a full week can be laid out.
    val start = LitopisDateValue.parse(weekStart.iso) ?: return List(7) { null }
    return (0L until 7L).map {
        // plusDays crosses month and year ends, so 2024-12-30 yields 12-30, 12-31, then 2025-01-01
        // to 01-04.
        LocalDate.of(start.year, start.month, start.day).plusDays(it)
            .let { day -> LitopisDateValue(day.year, day.monthValue, day.dayOfMonth) }
    }
}

/** A real day within [range], bounds included; any real day without a range. */
internal fun calendarIsSelectable(day: LitopisDateValue?, range: LitopisDateRange?): Boolean =
    day != null && LitopisDateValue.parse(day.iso) != null &&
        (range == null || (day.iso >= range.from.iso && (range.to == null || day.iso <= range.to!!.iso)))
