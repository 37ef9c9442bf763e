package com.lanlatra.sdk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlatra.sdk.LanlaTraProcedureAction
import com.lanlatra.sdk.LanlaTraProcedureActionRequest
import com.lanlatra.sdk.LitopisCalendar
import com.lanlatra.sdk.LitopisDateValue
import com.lanlatra.sdk.WidgetCopy
import com.lanlatra.sdk.WidgetProcedureLocaleCatalog
import com.lanlatra.sdk.WidgetSpacing
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

@Composable
private fun RowScope.dayLabel(date: LitopisDateValue?) {
    Text(text = date?.day?.toString().orEmpty(), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
}

@Composable
private fun RowScope.buttonLabel(
    action: LanlaTraProcedureAction,
    copy: WidgetCopy,
) {
    Text(
        text = action.buttonLabel ?: text(copy, "procedure.action.book"),
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().wrapContentHeight(Alignment.CenterVertically),
    )
}

// Procedure calendar: month navigation, weekday header, availability note, day grid and a confirm button.
@Composable
private fun WidgetProcedureCalendar(
    action: LanlaTraProcedureAction,
    locale: String?,
    copy: WidgetCopy,
    accent: Color,
    radius: Dp,
    spacing: WidgetSpacing,
    onAction: (LanlaTraProcedureActionRequest) -> Unit,
) {
    // An unknown or malformed zone ID makes ZoneId.of throw, so both a null and a bad zone fall
    // back to UTC. Keyed by runId, so it is only recomputed for a new run.
    val timeZoneId = remember(action.runId) {
        runCatching { ZoneId.of(action.timeZone ?: "UTC") }.getOrDefault(ZoneOffset.UTC)
    }
    // Fixed per run: "today" does not roll over if the screen stays open past midnight.
    val today = remember(action.runId) {
        LocalDate.now(timeZoneId).let { LitopisDateValue(it.year, it.monthValue, it.dayOfMonth) }
    }
    var visibleMonth by remember(action.runId) {
        // The month string gets "-01" appended so it parses as a day; if parsing yields null the
        // calendar opens on today's month.
        mutableStateOf(action.dateAvailabilityMonth?.let { LitopisDateValue.parse("$it-01") } ?: today)
    }
    var selected by remember(action.runId) { mutableStateOf<LitopisDateValue?>(null) }
    // Availability counts only when it is loaded and belongs to the month on screen. Otherwise no
    // date is offered as available and confirm stays disabled.
    val availabilityReady = action.calendarAvailabilityLoaded &&
        action.dateAvailabilityMonth == visibleMonth.monthISO
    val availableDates = if (availabilityReady) action.availableDates else emptySet()
    val firstDayOfWeek = LitopisCalendar.firstDayOfWeek(locale)
    val visibleValue = visibleMonth
    val selectedValue = selected
    val minDate = action.earliestDate ?: today
    // Without an end date from the action, the range runs eleven months past today.
    val maxDate = action.dateAvailabilityEndDate ?: today.addingMonths(11)
    val weeks = LitopisCalendar.createCalendarGrid(
        displayedMonth = visibleValue,
        selectedDate = selectedValue,
        today = today,
        firstDayOfWeek = firstDayOfWeek,
        minDate = minDate,
        maxDate = maxDate,
        availableDates = availableDates,
    )
    // Requests availability for the visible month until it has been loaded.
    LaunchedEffect(
        action.runId,
        visibleMonth.monthISO,
        action.dateAvailabilityMonth,
        action.calendarAvailabilityLoaded,
    ) {
        if (!availabilityReady) {
            onAction(request(action, "availability", visibleMonth.monthISO, locale))
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(
            onClick = { visibleMonth = visibleMonth.addingMonths(-1) ?: visibleMonth },
            modifier = Modifier.sizeIn(minWidth = 44.dp, minHeight = 44.dp),
        ) { Text("‹") }
        // Month is zero-padded, so month 3 shows as "03".
        Text("${visibleMonth.year}-${visibleMonth.month.toString().padStart(2, '0')}")
        TextButton(
            onClick = { visibleMonth = visibleMonth.addingMonths(1) ?: visibleMonth },
            modifier = Modifier.sizeIn(minWidth = 44.dp, minHeight = 44.dp),
        ) { Text("›") }
    }

    WidgetCalendarWeekdayHeader(locale, firstDayOfWeek, spacing)

    if (!availabilityReady) {
        Text(
            text = WidgetProcedureLocaleCatalog.message(locale, "procedure.action.loading_availability") ?: text(copy, "status.working"),
            color = Color.Gray,
        )
    }

    weeks.forEach { week ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing.xs()),
        ) {
            week.forEach { cell ->
                val dateValue = cell.date
                // Padding cells from neighbouring months are never selectable, even when they
                // carry a date.
                val dateEnabled = dateValue != null && !cell.disabled && !cell.outsideMonth
                val dateColors = ButtonDefaults.textButtonColors(
                    contentColor = if (cell.selected) accent else Color.Unspecified,
                )
                TextButton(
                    onClick = { if (dateEnabled && dateValue != null) selected = dateValue },
                    modifier = Modifier
                        .weight(1f)
                        .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
                        .semantics(mergeDescendants = false) {
                            // Screen readers get the ISO date; empty cells get no description.
                            dateValue?.let { contentDescription = it.iso }
                        },
                    enabled = dateEnabled,
                    colors = dateColors,
                    contentPadding = PaddingValues(0.dp),
                ) {
                    dayLabel(dateValue)
                }
            }
        }
    }

    // The selection is kept across month changes, but confirm also waits for the visible month's
    // availability.
    val canConfirm = selected != null && availabilityReady
    Button(
        onClick = {
            selected?.let { onAction(request(action, "calendar_date", it.iso, locale)) }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        enabled = canConfirm,
        shape = RoundedCornerShape(radius),
        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = MaterialTheme.colorScheme.onPrimary),
    ) {
        buttonLabel(action, copy)
    }
}
