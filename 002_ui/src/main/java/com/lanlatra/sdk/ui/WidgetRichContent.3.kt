package com.lanlatra.sdk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lanlatra.sdk.LitopisCalendar
import com.lanlatra.sdk.LitopisDateValue
import com.lanlatra.sdk.WidgetSpacing
import java.time.LocalDate
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale

// Date input widget: a month header with previous and next buttons, a weekday
// row and a grid of selectable day cells.
@Composable
private fun WidgetFormDateInput(
    label: String,
    value: String?,
    locale: String,
    onValue: (String) -> Unit,
    accent: Color,
    spacing: WidgetSpacing,
) {
    // Captured once, so "today" stays fixed for as long as this composable remains composed.
    val today = remember { LocalDate.now().let { LitopisDateValue(it.year, it.monthValue, it.dayOfMonth) } }
    // Remembered without a key, so the shown month is set once from the first value and later
    // value changes do not move it. It starts at day 1 of the parsed month, or at today when the
    // value is null or unparseable.
    val visibleMonth = remember {
        mutableStateOf(
            LitopisDateValue.parse(value)?.let {
                LitopisDateValue(it.year, it.month, 1)
            } ?: today,
        )
    }
    // Parsed again on every recomposition, so the highlighted day follows the current value even
    // when the visible month does not.
    val selectedDate = LitopisDateValue.parse(value)
    val firstDayOfWeek = LitopisCalendar.firstDayOfWeek(locale)
    val cells = LitopisCalendar.createCalendarGrid(
        visibleMonth.value,
        selectedDate,
        today,
        firstDayOfWeek,
        null,
        null,
    )

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.xs()),
    ) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            TextButton(
                modifier = Modifier
                    .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
                    .semantics { previousButtonSemantics(locale) },
                onClick = {
                    visibleMonth.value = visibleMonth.value.addingMonths(-1) ?: visibleMonth.value
                },
            ) {
                previousMonthLabel()
            }
            Text(
                text = "${Month.of(visibleMonth.value.month)
                    .getDisplayName(TextStyle.FULL, Locale.forLanguageTag(locale))} ${visibleMonth.value.year}",
                modifier = Modifier.semantics { monthLabelSemantics(label, visibleMonth) },
            )
            TextButton(
                modifier = Modifier
                    .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
                    .semantics { nextButtonSemantics(locale) },
                onClick = {
                    visibleMonth.value = visibleMonth.value.addingMonths(1) ?: visibleMonth.value
                },
            ) {
                nextMonthLabel()
            }
        }
        WidgetCalendarWeekdayHeader(
            locale = locale,
            firstDayOfWeek = firstDayOfWeek,
            spacing = spacing,
        )
        cells.forEach { week ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing.xs()),
                verticalAlignment = Alignment.Top,
            ) {
                week.forEach { cell ->
                    val date = cell.date
                    // Empty cells, disabled cells and days spilling in from adjacent months never
                    // accept taps.
                    val clickable = date != null && !cell.disabled && !cell.outsideMonth
                    TextButton(
                        modifier = Modifier
                            .weight(1f)
                            .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
                            .semantics { dayCellSemantics(date, label) },
                        onClick = {
                            if (clickable) onValue(date!!.iso)
                        },
                        enabled = clickable,
                        contentPadding = PaddingValues(0.dp),
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = if (cell.selected) accent else Color.Unspecified,
                        ),
                        content = { dayCellContent(date) },
                    )
                }
            }
        }
    }
}
