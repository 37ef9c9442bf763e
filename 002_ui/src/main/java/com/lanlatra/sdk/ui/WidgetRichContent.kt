/*
 * Renders a chat widget's rich content in Jetpack Compose: conversation forms, procedure step
 * cards with calendars and answer fields, and commerce result cards. For forms, user input goes
 * into two snapshot maps keyed by field id. One holds the parsed JSON value and the other the
 * typed text. Both are updated together on every edit and revalidated on each recomposition, then
 * handed to ConversationFormContract on submit. Procedure cards turn taps into
 * LanlaTraProcedureActionRequest objects through the request extension and pass them to onAction.
 * A second set of overloads works on field-based actions and emits updated copies of the action
 * instead of requests.
 */
package com.lanlatra.sdk.ui

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlatra.sdk.ConversationFormContract
import com.lanlatra.sdk.ConversationMessage
import com.lanlatra.sdk.JsonRichContent
import com.lanlatra.sdk.LanlaTraCommerceSummary
import com.lanlatra.sdk.LanlaTraConversationForm
import com.lanlatra.sdk.LanlaTraConversationFormField
import com.lanlatra.sdk.LanlaTraProcedureAction
import com.lanlatra.sdk.LanlaTraProcedureActionRequest
import com.lanlatra.sdk.LanlaTraProcedureChoice
import com.lanlatra.sdk.LitopisAnswerValue
import com.lanlatra.sdk.LitopisCalendar
import com.lanlatra.sdk.LitopisDateValue
import com.lanlatra.sdk.LitopisField
import com.lanlatra.sdk.LitopisFieldKind
import com.lanlatra.sdk.WidgetCopy
import com.lanlatra.sdk.WidgetProcedureLocaleCatalog
import com.lanlatra.sdk.WidgetSpacing
import java.time.LocalDate
import java.time.Month
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

// Draws one form input chosen by the field's type.
@Composable
@JvmName("ScalarFormField")
private fun FormField(
    field: LanlaTraConversationFormField,
    value: JsonElement,
    displayValue: String,
    onValue: (JsonElement, String) -> Unit,
    accent: Color,
    radius: Dp,
    locale: String,
    spacing: WidgetSpacing,
) {
    // This overload takes a non-null value and a callback with non-null parameters; the nullable
    // overload below calls it only for boolean fields. Any type not matched here falls through to
    // a plain text field.
    when (field.type) {
        "date" -> {
            // A non-primitive value or a JSON null yields "", since contentOrNull is null for
            // JsonNull.
            val stored = (value as? JsonPrimitive)?.contentOrNull ?: ""
            // Typed text wins when it is not blank, so a half-typed entry is not replaced by the
            // stored value; blank or whitespace-only text falls back to the stored content.
            val current = if (displayValue.isNotBlank()) displayValue else stored
            // A picked day is reported both as a JSON string and as its display text, so the two
            // form maps stay in step.
            WidgetFormDateInput(
                field.name,
                current,
                locale,
                { next -> onValue(JsonPrimitive(next), next) },
                accent,
                spacing,
            )
        }
        "boolean" -> Row(verticalAlignment = Alignment.CenterVertically) {
            // The box is checked only when the value's content reads as true; null, arrays and
            // other text leave it unchecked. The display text becomes "true" or "false".
            Checkbox(checked = (value as? JsonPrimitive)?.booleanOrNull == true, onCheckedChange = { next -> onValue(JsonPrimitive(next), next.toString()) })
            Text(field.name)
        }
        "multi_select", "select" -> {
            // The menu state and filter text are keyed by field id, so a different field drawn at
            // this position starts closed with an empty filter.
            var expanded by remember(field.id) { mutableStateOf(false) }
            var query by remember(field.id) { mutableStateOf("") }
            // Only multi_select reads an array. Entries that are not primitives or have null
            // content are dropped, and a single select gets an empty list.
            val selected = if (field.type == "multi_select") {
                (value as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
            } else {
                emptyList()
            }
            // This is the single-select value; for an array value or JSON null it is the empty
            // string.
            val storedSelected = (value as? JsonPrimitive)?.contentOrNull.orEmpty()
            // The filter is a case-insensitive substring match, so "ap" keeps "Apple" and "Grape";
            // a blank query keeps every option.
            val filteredOptions = field.options.filter { option ->
                query.isBlank() || option.contains(query, ignoreCase = true)
            }

            // A column holds the trigger button and its dropdown menu.
            Column {
                TextButton(
                    onClick = { expanded = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .semantics(mergeDescendants = false) {
                            // The field name is the spoken description, even when the button shows
                            // the current selection.
                            contentDescription = field.name
                        },
                ) {
                    // The button text is the joined multi selection, or the stored single value,
                    // or else the field name as a placeholder.
                    Text(
                        text = when {
                            // For example, a selection of ["a", "b"] shows as "a, b".
                            field.type == "multi_select" && selected.isNotEmpty() -> selected.joinToString(", ")
                            field.type != "multi_select" && storedSelected.isNotBlank() -> storedSelected
                            else -> field.name
                        },
                    )
                }

                // The menu shows the filter box followed by the options that match it.
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                ) {
                    // This overload always shows the filter box, whatever the number of options.
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        singleLine = true,
                    )
                    // Only the filtered options are listed, so a query with no match leaves just
                    // the filter box.
                    filteredOptions.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option) },
                            onClick = {
                                if (field.type == "multi_select") {
                                    // A tap toggles the option: a present option is removed,
                                    // otherwise it is appended. Starting from ["a"], tapping "b"
                                    // gives ["a", "b"] and tapping "a" then gives ["b"]. The menu
                                    // stays open so several options can be toggled.
                                    val next = if (option in selected) selected - option else selected + option
                                    onValue(JsonArray(next.map { JsonPrimitive(it) }), next.joinToString(", "))
                                } else {
                                    // A single select stores the plain string and closes the menu
                                    // right after the choice.
                                    onValue(JsonPrimitive(option), option)
                                    expanded = false
                                }
                            },
                        )
                    }
                }
            }
        }

        else -> {
            // Same stored-value rule as the date branch: a non-primitive value or JSON null shows
            // as empty.
            val stored = (value as? JsonPrimitive)?.contentOrNull ?: ""
            // Typed text takes precedence over the stored content whenever it is non-blank.
            val current = if (displayValue.isNotBlank()) displayValue else stored
            // Number and email fields get matching keyboards; every other type uses the text
            // keyboard.
            val keyboardType = when (field.type) {
                "number" -> KeyboardType.Number
                "email" -> KeyboardType.Email
                else -> KeyboardType.Text
            }
            // Each keystroke is sent as a JSON string, even for number fields. Only textarea
            // allows several lines.
            OutlinedTextField(
                value = current,
                onValueChange = { next -> onValue(JsonPrimitive(next), next) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = spacing.xs())
                    .semantics(mergeDescendants = false) {
                        // The field name is set as the description so the input is announced even
                        // after a value is typed.
                        contentDescription = field.name
                    },
                label = { Text(field.name) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = keyboardType,
                ),
                singleLine = field.type != "textarea",
                shape = RoundedCornerShape(radius),
            )
        }
    }
}

// Checks whether a draft value is acceptable for this form field's type.
private fun LanlaTraConversationFormField.isValidDraft(value: JsonElement?, raw: String): Boolean {
    return when (type) {
        "multi_select" -> value is JsonArray && value.all { element -> (element as? JsonPrimitive)?.contentOrNull in options }
        "number" -> value is JsonPrimitive && !value.isString && value.content.toDoubleOrNull()?.isFinite() == true
        "select" -> raw in options
        "url" -> runCatching { Uri.parse(raw).let { it.scheme == "http" || it.scheme == "https" } }.getOrDefault(false)
        "date" -> LitopisDateValue.parse(raw) != null
        "email" -> Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(raw)
        else -> raw.toByteArray().size <= 65_536
    }
}

// A draft counts as present unless it is null, JSON null, an empty array or blank text.
private fun JsonElement?.isDraftPresent(): Boolean {
    // JsonNull is ruled out before the type check, so a null or JSON null draft is never stored as
    // a value.
    if (this == null || this == JsonNull) return false
    // Arrays must hold at least one element and primitives need non-blank content; a JSON object
    // always counts as present.
    return when (this) {
        is JsonArray -> this.isNotEmpty()
        is JsonPrimitive -> this.contentOrNull?.isNotBlank() == true
        else -> true
    }
}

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
    // Remembered without keys, so it keeps the device-zone date from the first composition for as
    // long as the widget stays composed.
    val today = remember { LocalDate.now().let { LitopisDateValue(it.year, it.monthValue, it.dayOfMonth) } }
    // The calendar opens on the first day of the value's month, or on today when the value does
    // not parse. Because it has no keys, later changes to value do not move it; only the arrow
    // buttons do.
    val visibleMonth = remember {
        mutableStateOf(
            LitopisDateValue.parse(value)?.let {
                // Day 1 is used so the month page is anchored to its start rather than to the
                // selected day.
                LitopisDateValue(it.year, it.month, 1)
            } ?: today,
        )
    }
    // The selection is reparsed on every recomposition, so the highlight follows value while the
    // visible month stays put. Text that does not parse leaves nothing highlighted.
    val selectedDate = LitopisDateValue.parse(value)
    // The first day of the week comes from the locale, so the weekday header and the grid columns
    // line up.
    val firstDayOfWeek = LitopisCalendar.firstDayOfWeek(locale)
    // Null is passed for both trailing bounds here, unlike the procedure calendar, which passes a
    // minimum and a maximum date.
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
        // The field label sits above the month navigation.
        Text(label, style = MaterialTheme.typography.labelLarge)
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // When addingMonths returns null, the visible month stays where it is.
            TextButton(
                modifier = Modifier
                    .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
                    .semantics { previousButtonSemantics(locale) },
                onClick = {
                    visibleMonth.value = visibleMonth.value.addingMonths(-1) ?: visibleMonth.value
                },
            ) {
                // A single-glyph label; the spoken description comes from the semantics modifier
                // instead.
                previousMonthLabel()
            }
            // The full month name in the given locale, followed by the year. For example, month 3
            // with locale "en" gives "March" and then the year.
            Text(
                text = "${Month.of(visibleMonth.value.month)
                    .getDisplayName(TextStyle.FULL, Locale.forLanguageTag(locale))} ${visibleMonth.value.year}",
                modifier = Modifier.semantics { monthLabelSemantics(label, visibleMonth) },
            )
            // Mirrors the previous button, moving one month forward under the same null rule.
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
        // The weekday header uses the same first day of week as the grid.
        WidgetCalendarWeekdayHeader(
            locale = locale,
            firstDayOfWeek = firstDayOfWeek,
            spacing = spacing,
        )
        // Each element of cells is one week, drawn as one row.
        cells.forEach { week ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing.xs()),
                verticalAlignment = Alignment.Top,
            ) {
                week.forEach { cell ->
                    val date = cell.date
                    // Only real dates that are inside the visible month and not disabled can be
                    // picked; padding cells and days from neighbouring months render disabled.
                    val clickable = date != null && !cell.disabled && !cell.outsideMonth
                    // The onClick check repeats the clickable test, so the date!! only runs for a
                    // non-null date. The selected day takes the accent colour.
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

/**
 * The glyph for the previous-month button; a RowScope receiver is needed because it is placed
 * inside the button's content row.
 */
@Composable
private fun RowScope.previousMonthLabel() {
    Text("‹")
}

/**
 * The glyph for the next-month button, used the same way as the previous one.
 */
@Composable
private fun RowScope.nextMonthLabel() {
    Text("›")
}

// Procedure card: a full-width bordered surface whose answer state is reset when the run or parameter changes.
@Composable
fun WidgetProcedureCard(
  action: LanlaTraProcedureAction,
  locale: String,
  copy: WidgetCopy,
  accent: Color,
  raised: Color,
  radius: Dp,
  spacing: WidgetSpacing,
  onAction: (LanlaTraProcedureActionRequest) -> Unit,
) {
  // The URI handler is a composition local, so it is read here during composition and passed down
  // for use inside the checkout click handler.
  val uriHandler = LocalUriHandler.current
  // The typed answer is keyed by run and parameter, so a new run or a new step starts with an
  // empty field, while the same step keeps its text across recompositions.
  val answer = remember(action.runId, action.parameterId) { mutableStateOf("") }
  // A full-width surface with a translucent outline frames the card content.
  Surface(
    modifier = Modifier.fillMaxWidth(),
    color = raised,
    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.7f)),
  ) {
    // All state and callbacks are passed explicitly to the body composable.
    WidgetProcedureCardContent(spacing, action, locale, copy, accent, radius, onAction, answer, raised, uriHandler)
  }
}

@Composable
private fun RowScope.dayLabel(date: LitopisDateValue?) {
    // Padding cells get empty text; day numbers are bold and centred in the cell.
    Text(text = date?.day?.toString().orEmpty(), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
}

@Composable
private fun RowScope.buttonLabel(
    action: LanlaTraProcedureAction,
    copy: WidgetCopy,
) {
    // The action's own label wins; otherwise the copy text under the book key is used.
    Text(
        text = action.buttonLabel ?: copy.text("procedure.action.book"),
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
    // The zone is resolved once per run. A missing zone means "UTC", and an unknown zone id throws
    // inside ZoneId.of and falls back to the UTC offset.
    val timeZoneId = remember(action.runId) {
        runCatching { ZoneId.of(action.timeZone ?: "UTC") }.getOrDefault(ZoneOffset.UTC)
    }
    // Today is taken in the procedure's zone, so it can differ from the device's date near
    // midnight.
    val today = remember(action.runId) {
        LocalDate.now(timeZoneId).let { LitopisDateValue(it.year, it.monthValue, it.dayOfMonth) }
    }
    // The availability month string gets "-01" appended so that it parses as that month's first
    // day. If it is missing or does not parse, today is used. Keyed only by run, so a later
    // availability month does not move the visible page.
    var visibleMonth by remember(action.runId) {
        mutableStateOf(action.dateAvailabilityMonth?.let { LitopisDateValue.parse("$it-01") } ?: today)
    }
    // The selection is cleared only when the run changes, not when the month is paged.
    var selected by remember(action.runId) { mutableStateOf<LitopisDateValue?>(null) }
    // Availability counts only when it has loaded and its month equals the visible month. If the
    // dates loaded for one month and the user pages to the next, this turns false until the new
    // month arrives.
    val availabilityReady = action.calendarAvailabilityLoaded &&
        action.dateAvailabilityMonth == visibleMonth.monthISO
    // While availability is not ready, the grid receives an empty set of available dates.
    val availableDates = if (availabilityReady) action.availableDates else emptySet()
    val firstDayOfWeek = LitopisCalendar.firstDayOfWeek(locale)
    // The earliest date defaults to today, and the latest date defaults to eleven months after
    // today.
    val minDate = action.earliestDate ?: today
    val maxDate = action.dateAvailabilityEndDate ?: today.addingMonths(11)
    // This grid gets the selection, bounds and availability, unlike the form date grid, which
    // passes no bounds.
    val weeks = LitopisCalendar.createCalendarGrid(
        displayedMonth = visibleMonth,
        selectedDate = selected,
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
        // The effect restarts when the run, the visible month, the loaded month or the loaded flag
        // changes. Once the parent delivers the matching month with the loaded flag set, the keys
        // change again and this check stops further requests.
        if (!availabilityReady) {
            // The locale passed here overrides the action's own locale in the request.
            onAction(action.request("availability", visibleMonth.monthISO, locale))
        }
    }

    // A header row holds the previous arrow, the numeric month and the next arrow.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null result from addingMonths keeps the current month.
        TextButton(
            onClick = { visibleMonth = visibleMonth.addingMonths(-1) ?: visibleMonth },
            modifier = Modifier.sizeIn(minWidth = 44.dp, minHeight = 44.dp),
        ) { Text("‹") }
        // The month is zero-padded, so month 3 shows as "-03" after the year.
        Text("${visibleMonth.year}-${visibleMonth.month.toString().padStart(2, '0')}")
        // Pages forward a month under the same null fallback.
        TextButton(
            onClick = { visibleMonth = visibleMonth.addingMonths(1) ?: visibleMonth },
            modifier = Modifier.sizeIn(minWidth = 44.dp, minHeight = 44.dp),
        ) { Text("›") }
    }

    // Positional call to the same weekday header used by the form date input.
    WidgetCalendarWeekdayHeader(locale, firstDayOfWeek, spacing)

    // The loading note uses the locale catalog message when there is one, and the generic working
    // text otherwise.
    if (!availabilityReady) {
        Text(
            text = WidgetProcedureLocaleCatalog.message(locale, "procedure.action.loading_availability") ?: copy.text("status.working"),
            color = Color.Gray,
        )
    }

    // One row per week, with evenly weighted day cells.
    weeks.forEach { week ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing.xs()),
        ) {
            week.forEach { cell ->
                val dateValue = cell.date
                // The same pick rule as the form date input: a real, in-month, enabled date.
                val dateEnabled = dateValue != null && !cell.disabled && !cell.outsideMonth
                val dateColors = ButtonDefaults.textButtonColors(
                    contentColor = if (cell.selected) accent else Color.Unspecified,
                )
                // A tap only records the day locally; nothing is sent until the confirm button is
                // pressed.
                TextButton(
                    onClick = { if (dateEnabled && dateValue != null) selected = dateValue },
                    modifier = Modifier
                        .weight(1f)
                        .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
                        .semantics(mergeDescendants = false) {
                            // Only real dates get a spoken description, namely their ISO form.
                            dateValue?.let { contentDescription = it.iso }
                        },
                    enabled = dateEnabled,
                    colors = dateColors,
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // Day numbers use the bold centred label.
                    dayLabel(dateValue)
                }
            }
        }
    }

    // Confirm needs both a selected day and availability for the visible month. After paging away,
    // the button is disabled until that month loads, even though the selection is kept.
    val canConfirm = selected != null && availabilityReady
    // The chosen day is sent as a calendar_date request carrying its ISO text.
    Button(
        onClick = {
            selected?.let { onAction(action.request("calendar_date", it.iso, locale)) }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        enabled = canConfirm,
        shape = RoundedCornerShape(radius),
        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = MaterialTheme.colorScheme.onPrimary),
    ) {
        // Labelled with the action's button label or the book text.
        buttonLabel(action, copy)
    }
}

// A "start" request carries the procedure id; any other type targets the existing run.
private fun LanlaTraProcedureAction.request(
    type: String,
    value: String,
    localeOverride: String? = null,
): LanlaTraProcedureActionRequest = LanlaTraProcedureActionRequest(
    type = type,
    value = value,
    procedureId = procedureId.takeIf { type == "start" },
    runId = runId.takeIf { type != "start" },
    expectedRunVersion = runUpdatedAt.takeIf { type != "start" },
    stepId = stepId,
    parameterId = parameterId,
    timezone = timeZone,
    locale = localeOverride ?: locale,
)

/**
 * A summary already on the message takes precedence over one built from the raw commerce result.
 */
@Composable
fun WidgetCommerceResultCard(
    message: ConversationMessage,
    locale: String,
    copy: WidgetCopy,
    raised: Color,
    spacing: WidgetSpacing,
) {
    // No card is drawn when the message carries no commerce summary, has no commerce result, or no
    // summary can be built for this locale.
    val summary: LanlaTraCommerceSummary = message.commerceSummary
        ?: message.commerceResult?.let { JsonRichContent.commerceSummary(it, locale) }
        ?: return
    // The corner radius is fixed at 20 dp instead of following a radius parameter.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = raised,
        shape = RoundedCornerShape(20.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.7f)),
    ) {
        // The body lists the summary title and then one text per line.
        WidgetCommerceResultCardBody(spacing, summary)
    }
}

/**
 * A read-only card for a form that can no longer be edited. Any status other than "submitted"
 * shows the expired text, so "pending" would read as expired too.
 */
@Composable
internal fun WidgetConversationFormCardBody(
    spacing: WidgetSpacing,
    form: LanlaTraConversationForm,
    copy: WidgetCopy,
) {
    // The form name as a title, above a single status line.
    Column(Modifier.fillMaxWidth().padding(spacing.md()), verticalArrangement = Arrangement.spacedBy(spacing.xs())) {
        Text(form.name, style = MaterialTheme.typography.titleMedium)
        Text(
            if (form.status == "submitted") {
                // Shown only when the status equals "submitted".
                copy.text("form.submitted")
            } else {
                // Every other status shows the expired text.
                copy.text("form.expired")
            },
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Keeps the parsed-value map and the typed-text map consistent after each edit. Clearing a number
 * field sends a null value and blank text, which removes both entries. Typing "abc" into a number
 * field sends a null value with the text "abc", so only the text stays; the draft check then flags
 * the field as invalid.
 */
private fun WidgetConversationFormCardFieldChanged(
    values: SnapshotStateMap<String, JsonElement>,
    field: LanlaTraConversationFormField,
    inputText: SnapshotStateMap<String, String>,
    value: JsonElement?,
    raw: String,
) {
    // A non-present draft (null, JSON null, an empty array or blank text) is removed, so
    // validation sees the field as empty rather than holding a stale value.
    if (!value.isDraftPresent()) {
        values.remove(field.id)
    } else if (value != null) {
        values[field.id] = value
    }
    // Blank text is dropped so the draft check skips the field.
    if (raw.isBlank()) {
        inputText.remove(field.id)
    } else {
        inputText[field.id] = raw
    }
}

/**
 * The submit button is announced by its own label.
 */
private fun WidgetConversationFormSubmitSemantics(
    form: LanlaTraConversationForm,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = form.submitLabel
}

/**
 * A plain column with the summary title on top and its lines below.
 */
@Composable
private fun WidgetCommerceResultCardBody(
    spacing: WidgetSpacing,
    summary: LanlaTraCommerceSummary,
) {
    // The same padding and spacing as the form card body.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(spacing.md()),
        verticalArrangement = Arrangement.spacedBy(spacing.xs()),
        horizontalAlignment = Alignment.Start,
    ) {
        // A small title style sets the heading apart from the lines.
        Text(summary.title, style = MaterialTheme.typography.titleSmall)
        // Each summary line is drawn as its own text, in order.
        summary.lines.forEach { line -> Text(line) }
    }
}

// Body of the conversation form card: the form name, one input per visible field, and the submit button.
@Composable
internal fun WidgetConversationFormCard(
    form: LanlaTraConversationForm,
    copy: WidgetCopy,
    accent: Color,
    raised: Color,
    locale: String,
    radius: Dp,
    spacing: WidgetSpacing,
    onSubmit: (Map<String, JsonElement>) -> Unit,
) {
    // Recomputed whenever the form object changes. Hidden fields get no input, but their values
    // stay in the map and in validation.
    val visibleFields = remember(form) { form.fields.filterNot { it.hidden } }
    // Keyed by form id, so a new form object with the same id keeps the user's edits, while a new
    // id reloads the field defaults.
    val values = remember(form.id) {
        mutableStateMapOf<String, JsonElement>().apply {
            initialize(form)
        }
    }
    // Every field's default is seeded as text so text inputs show it; fields without a default get
    // an empty string.
    val inputText = remember(form.id) {
        mutableStateMapOf<String, String>().apply {
            initializeInputText(form)
        }
    }
    // Checks the whole form, hidden fields included, against a copy of the current values, and each
    // visible field's typed text as a draft of its type. Any error disables the submit button.
    val invalid = ConversationFormContract.validation(form, values.toMap()).isNotEmpty() ||
        visibleFields.any { field ->
            inputText[field.id].orEmpty().let { raw -> raw.isNotBlank() && !field.isValidDraft(values[field.id], raw) }
        }
    // The form body is built as a lambda and then passed into the shared surface.
    val formBody: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(spacing.md()),
            verticalArrangement = Arrangement.spacedBy(spacing.sm()),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = form.name,
                style = MaterialTheme.typography.titleMedium,
            )
            // Each visible field gets its current value, its typed text and a callback that routes
            // through the field-changed helper.
            visibleFields.forEach { field ->
                FormField(
                    field,
                    values[field.id],
                    inputText[field.id].orEmpty(),
                    { value, text ->
                        WidgetConversationFormCardFieldChanged(values, field, inputText, value, text)
                    },
                    accent,
                    radius,
                    locale,
                    spacing,
                )
            }
            // Submit sends a snapshot copy of the values through the contract's submission step
            // and is enabled only when nothing is invalid.
            OutlinedButton(
                onClick = { onSubmit(ConversationFormContract.submissionValues(form, values.toMap())) },
                enabled = !invalid,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .semantics(mergeDescendants = false) { WidgetConversationFormSubmitSemantics(form, this) },
                shape = RoundedCornerShape(radius),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = raised,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
            ) {
                // The same label is used as the button's spoken description.
                Text(
                    text = form.submitLabel,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
    // The body is drawn inside the shared widget surface, using the outline colour as its border.
    WidgetSurface(
        radius = radius,
        borderColor = MaterialTheme.colorScheme.outline,
    ) {
        // The body lambda is invoked inside the surface content.
        formBody()
    }
}

/**
 * The map is cleared before seeding. Fields whose default is null are left out so they count as
 * empty, and a null form leaves the map empty.
 */
private fun SnapshotStateMap<String, JsonElement>.initialize(form: LanlaTraConversationForm?) {
    // Clearing first means no entry from a previous form can survive a reload.
    clear()
    // Only non-null defaults are stored.
    form?.fields.orEmpty().forEach { field ->
        field.value?.let { put(field.id, it) }
    }
}

/**
 * Unlike the value map, every field gets a text entry, which is the empty string when there is no
 * default.
 */
private fun SnapshotStateMap<String, String>.initializeInputText(form: LanlaTraConversationForm?) {
    // Cleared first, like the value map.
    clear()
    // Scalar text of each default, or empty.
    form?.fields.orEmpty().forEach { field ->
        put(field.id, field.value?.scalarText.orEmpty())
    }
}

/**
 * The overload the form card uses. A null value means the field is cleared; boolean fields are
 * handed to the non-null overload with JsonNull in place of null.
 */
@Composable
private fun FormField(
    field: LanlaTraConversationFormField,
    value: JsonElement?,
    displayValue: String,
    onValue: (JsonElement?, String) -> Unit,
    accent: Color,
    radius: Dp,
    locale: String,
    spacing: WidgetSpacing,
) {
    // Select types share one dropdown branch, date opens the calendar picker, and every other type
    // becomes a text field.
    when (field.type) {
        "select", "multi_select" -> {
            // Remembered without a key, so the state is tied to this call's position in
            // composition.
            var expanded by remember { mutableStateOf(false) }
            // The filter text lives only while the menu's composable stays in composition.
            var query by remember { mutableStateOf("") }
            // For a single select the value is a primitive, so this list is empty and the button
            // shows the display text instead.
            val selected = (value as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
            // The query is trimmed before matching, so " ap " still matches "Apple" without regard
            // to case.
            val options = field.options.filter { option ->
                val needle = query.trim()
                needle.isBlank() || option.contains(needle, ignoreCase = true)
            }
            // The box anchors the dropdown under the full-width button.
            Box(modifier = Modifier.fillMaxWidth()) {
                // Tapping anywhere on the button opens the menu.
                TextButton(
                    onClick = { expanded = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = field.name },
                    shape = RoundedCornerShape(radius),
                ) {
                    // Multi select shows the joined selections and single select shows the display
                    // text; both fall back to the field name when blank.
                    Text(
                        if (field.type == "multi_select") {
                            selected.joinToString(", ").ifBlank { field.name }
                        } else {
                            displayValue.ifBlank { field.name }
                        },
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // Dismissing the menu closes it but keeps the query.
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                ) {
                    // Long option lists get a filter box above the items.
                    if (field.options.size > 10) {
                        // The filter box appears only above ten options. With ten or fewer the
                        // query stays "" and every option is listed.
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            label = { Text(field.name) },
                        )
                    }
                    // Selected multi-select options are prefixed with a check mark.
                    options.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(if (field.type == "multi_select" && selected.contains(option)) "✓ $option" else option) },
                            onClick = {
                                if (field.type == "multi_select") {
                                    // Toggles the option in or out of the list, keeping the order
                                    // of the rest.
                                    val next = if (selected.contains(option)) selected - option else selected + option
                                    // The display text is the joined list, for example "a, b".
                                    onValue(JsonArray(next.map { JsonPrimitive(it) }), next.joinToString(", "))
                                } else {
                                    // A single select stores the option string and closes the
                                    // menu.
                                    onValue(JsonPrimitive(option), option)
                                    expanded = false
                                }
                            },
                        )
                    }
                }
            }
        }
        "boolean" -> FormField(
            field,
            value ?: JsonNull,
            displayValue,
            { next: JsonElement, text: String -> onValue(next, text) },
            accent,
            radius,
            locale,
            spacing,
        )
        "date" -> {
            // An empty picked string is sent as a null element, so its entry is removed; picked
            // days arrive as ISO strings.
            WidgetFormDateInput(
                label = field.name,
                value = displayValue,
                locale = locale,
                onValue = { raw -> onValue(raw.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) }, raw) },
                accent = accent,
                spacing = spacing,
            )
        }
        else -> {
            // The typed text is shown as is; the parsed value may differ from it or be absent.
            OutlinedTextField(
                value = displayValue,
                onValueChange = { raw ->
                    val element = when {
                        // Blank text sends null, which removes the value entry.
                        raw.isBlank() -> null
                        // A number is parsed to a double, so "12" becomes JsonPrimitive(12.0).
                        // Text that does not parse sends null while its raw text is kept, which
                        // makes the draft check fail.
                        field.type == "number" -> raw.toDoubleOrNull()?.let { JsonPrimitive(it) }
                        else -> JsonPrimitive(raw)
                    }
                    onValue(element, raw)
                },
                label = { Text(field.name) },
                shape = RoundedCornerShape(radius),
                singleLine = field.type != "long_text" && field.type != "textarea",
                keyboardOptions = KeyboardOptions(
                    keyboardType = when (field.type) {
                        "number" -> KeyboardType.Number
                        "email" -> KeyboardType.Email
                        else -> KeyboardType.Text
                    },
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = field.name },
            )
        }
    }
}

// Accessibility descriptions, labels and answer handling for the
// date input and the procedure card.

private fun SemanticsPropertyReceiver.previousButtonSemantics(locale: String) {
    // Uses the localized previous label, or "Previous" when the catalog has none for the locale.
    contentDescription = WidgetProcedureLocaleCatalog.message(locale, "procedure.action.records.previous") ?: "Previous"
}

/**
 * Uses the localized next label, or "Next" otherwise.
 */
private fun SemanticsPropertyReceiver.nextButtonSemantics(locale: String) {
    contentDescription = WidgetProcedureLocaleCatalog.message(locale, "procedure.action.records.next") ?: "Next"
}

/**
 * The field label followed by the visible month's ISO text.
 */
private fun SemanticsPropertyReceiver.monthLabelSemantics(label: String, visibleMonth: MutableState<LitopisDateValue>) {
    contentDescription = "$label ${visibleMonth.value.monthISO}"
}

/**
 * A day's ISO text, or the field label for padding cells without a date.
 */
private fun SemanticsPropertyReceiver.dayCellSemantics(date: LitopisDateValue?, label: String) {
    contentDescription = date?.iso ?: label
}

@Composable
private fun RowScope.dayCellContent(date: LitopisDateValue?) {
    // Single line without wrapping, so narrow cells never break the number; padding cells show
    // nothing.
    Text(
        if (date == null) "" else date.day.toString(),
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * A straight pass-through to the form date input with the same arguments.
 */
@Composable
private fun replayFormDateInput(label: String, value: String, locale: String, onValue: (String) -> Unit, accent: Color, spacing: WidgetSpacing) {
    WidgetFormDateInput(label, value, locale, onValue, accent, spacing)
}

/**
 * Reads the procedure answer text from its state holder.
 */
private fun procedureAnswer(answer: MutableState<String>): String = answer.value

/**
 * Writes the answer; the text field recomposes from the new value.
 */
private fun setProcedureAnswer(answer: MutableState<String>, value: String) {
    answer.value = value
}

/**
 * A choice button shows the choice's label in body text.
 */
@Composable
private fun RowScope.choiceLabel(choice: LanlaTraProcedureChoice) {
    Text(choice.label, style = MaterialTheme.typography.bodyLarge)
}

/**
 * The text field's change handler routes every edit here.
 */
private fun onAnswerChanged(answer: MutableState<String>, value: String) {
    setProcedureAnswer(answer, value)
}

/**
 * The field label is the step prompt, or the copy's message label.
 */
@Composable
private fun promptText(action: LanlaTraProcedureAction, copy: WidgetCopy) {
    Text(action.prompt ?: copy.text("field.message"))
}

/**
 * The action's submit label, or the copy's send text.
 */
@Composable
private fun RowScope.submitLabel(action: LanlaTraProcedureAction, copy: WidgetCopy) {
    Text(action.submitLabel ?: copy.send, style = MaterialTheme.typography.bodyLarge)
}

/**
 * Sends the current answer text as an "answer" request with the given locale.
 */
private fun submitAnswer(
    onAction: (LanlaTraProcedureActionRequest) -> Unit,
    action: LanlaTraProcedureAction,
    locale: String,
    answer: MutableState<String>,
) {
    onAction(action.request("answer", procedureAnswer(answer), locale))
}

/**
 * Uses the action's confirm label, or send.
 */
@Composable
private fun RowScope.confirmLabel(action: LanlaTraProcedureAction, copy: WidgetCopy) {
    Text(action.confirmLabel ?: copy.send, style = MaterialTheme.typography.bodyLarge)
}

/**
 * Uses the action's decline label, or the back text.
 */
@Composable
private fun RowScope.declineLabel(action: LanlaTraProcedureAction, copy: WidgetCopy) {
    Text(action.declineLabel ?: copy.text("action.back"), style = MaterialTheme.typography.bodyLarge)
}

/**
 * Label priority: the catalog's open-checkout message, then the action's submit label, then send.
 */
@Composable
private fun RowScope.openCheckoutLabel(
    locale: String,
    action: LanlaTraProcedureAction,
    copy: WidgetCopy,
) {
    Text(
        WidgetProcedureLocaleCatalog.message(locale, "procedure.action.open_checkout")
            ?: action.submitLabel
            ?: copy.send,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Labels the back-step button; falls back to the copy's back text.
 */
@Composable
private fun RowScope.changeDateLabel(locale: String, copy: WidgetCopy) {
    Text(
        WidgetProcedureLocaleCatalog.message(locale, "procedure.action.change_date") ?: copy.text("action.back"),
        style = MaterialTheme.typography.bodyLarge,
    )
}

// Body of the procedure card: title, prompt, confirmation details, choice buttons,
// answer field or calendar, confirm and decline buttons, checkout link and back step.
@Composable
private fun WidgetProcedureCardContent(
    spacing: WidgetSpacing,
    action: LanlaTraProcedureAction,
    locale: String,
    copy: WidgetCopy,
    accent: Color,
    radius: Dp,
    onAction: (LanlaTraProcedureActionRequest) -> Unit,
    answer: MutableState<String>,
    raised: Color,
    uriHandler: UriHandler,
) {
    // Sections stack in a fixed order, and each appears only when the action carries its data.
    Column(
        verticalArrangement = Arrangement.spacedBy(spacing.sm()),
        modifier = Modifier.fillMaxWidth().padding(spacing.md()),
    ) {
        // The step title always leads the card.
        Text(action.title, style = MaterialTheme.typography.titleMedium)
        val prompt = action.prompt
        // The prompt is skipped when it is null or blank.
        if (!prompt.isNullOrBlank()) Text(prompt)
        // Each detail is rendered as "label: value".
        action.confirmationDetails.forEach { entry ->
            Text(entry.label + ": " + entry.value)
        }
        // Each choice sends a select request with its value at once, with no confirm step.
        action.choices.forEach { choice ->
            OutlinedButton(
                onClick = { onAction(action.request("select", choice.value, locale)) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                shape = RoundedCornerShape(radius),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = accent.copy(alpha = 0.05f),
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
                border = BorderStroke(1.dp, accent.copy(alpha = 0.35f)),
            ) {
                // The choice label is drawn inside the outlined button.
                choiceLabel(choice)
            }
        }
        // A date answer in the collecting or selecting phase gets the inline calendar picker;
        // otherwise a step without choices is answered through a text field.
        val showCalendar = action.calendarMode && action.parameterType == "date" &&
            (action.phase == "collecting" || action.phase == "selecting")
        // The calendar handles its own selection and confirmation.
        if (showCalendar) {
            WidgetProcedureCalendar(
                action = action,
                locale = locale,
                copy = copy,
                accent = accent,
                radius = radius,
                spacing = spacing,
                onAction = onAction,
            )
        } else if (action.choices.isEmpty() && (action.phase == "collecting" || action.phase == "selecting")) {
            // The typed answer lives in the state remembered by the outer card, so it survives
            // recomposition of this body.
            OutlinedTextField(
                value = answer.value,
                onValueChange = { onAnswerChanged(answer, it) },
                label = { promptText(action, copy) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(radius),
            )
            // The request type is the parameter type, or "text" when there is none. Blank answers
            // are both disabled and guarded in the click handler. The text is not cleared on send;
            // it resets only when the run or parameter changes.
            Button(
                onClick = {
                    if (answer.value.isNotBlank()) onAction(
                        action.request(action.parameterType ?: "text",
                            answer.value,
                            locale,
                        ),
                    )
                },
                enabled = answer.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                shape = RoundedCornerShape(radius),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accent,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) { submitLabel(action, copy) }
        }
        // Confirm and decline appear only while awaiting confirmation, and each sends a value
        // equal to its own type.
        if (action.phase == "awaiting_confirmation") {
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing.sm()),
            ) {
                // Sends a confirm request.
                Button(
                    onClick = { onAction(action.request("confirm", "confirm", locale)) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                    shape = RoundedCornerShape(radius),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                ) {
                    // Uses the confirm label or send.
                    confirmLabel(action, copy)
                }
                // Sends a decline request.
                OutlinedButton(
                    onClick = { onAction(action.request("decline", "decline", locale)) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                    shape = RoundedCornerShape(radius),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = raised,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                ) {
                    // Uses the decline label or back.
                    declineLabel(action, copy)
                }
            }
        }
        // Only https links with a host and without user info are offered.
        action.hostedCheckoutUrl?.takeIf { url ->
            runCatching {
                // Parse failures fall to false through runCatching.
                val uri = Uri.parse(url)
                uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
            }.getOrDefault(false)
        }?.let { checkoutUrl ->
            TextButton(
                onClick = { uriHandler.openUri(checkoutUrl) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            ) {
                // Labelled with the open-checkout text.
                openCheckoutLabel(locale, action, copy)
            }
        }
        // Sends a back request carrying the step id to return to, and is labelled as changing the
        // date.
        action.backStepId?.let { backStepId ->
            TextButton(
                onClick = { onAction(action.request("back", backStepId, locale)) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            ) {
                // The change-date label with its back fallback.
                changeDateLabel(locale, copy)
            }
        }
    }
}

/**
 * Given its own JVM name because its parameters erase to the same signature as the public card. It
 * reports whole updated copies of the action instead of requests.
 */
@Composable
@JvmName("WidgetProcedureFieldsCard")
internal fun WidgetProcedureCard(
    action: LanlaTraProcedureAction,
    locale: String,
    copy: WidgetCopy,
    accent: Color,
    raised: Color,
    radius: Dp,
    spacing: WidgetSpacing,
    onAction: (LanlaTraProcedureAction) -> Unit,
) {
    // A null field list draws no inputs, but the submit button still appears.
    val fields = action.fields.orEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radius))
            .background(raised)
            .border(1.dp, accent.copy(alpha = 0.24f), RoundedCornerShape(radius))
            .padding(spacing.md()),
        verticalArrangement = Arrangement.spacedBy(spacing.sm()),
    ) {
        // Falls back to the action id when there is no title.
        Text(action.title ?: action.id, style = MaterialTheme.typography.labelLarge)
        fields.forEach { field ->
            when (field.kind) {
                // Text-like kinds send every keystroke as a Text answer. Multi-line fields show at
                // least three lines, and email fields get the email keyboard.
                LitopisFieldKind.EMAIL,
                LitopisFieldKind.SINGLE_LINE,
                LitopisFieldKind.MULTI_LINE,
                LitopisFieldKind.PHONE,
                -> OutlinedTextField(
                    value = value(action, field),
                    onValueChange = { updated -> onAction(action.withFieldValue(field.identifier, LitopisAnswerValue.Text(updated))) },
                    label = { Text(field.label) },
                    minLines = if (field.kind == LitopisFieldKind.MULTI_LINE) 3 else 1,
                    keyboardOptions = if (field.kind == LitopisFieldKind.EMAIL) KeyboardOptions(keyboardType = KeyboardType.Email) else KeyboardOptions.Default,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Checked when any stored answer for this field equals Flag(true), whereas the
                // text helper reads only the last answer.
                LitopisFieldKind.TOGGLE -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // Toggling sends a Flag answer with the new state.
                    Checkbox(
                        checked = action.fieldValues.any { it.field == field.identifier && it.value == LitopisAnswerValue.Flag(true) },
                        onCheckedChange = { onAction(action.withFieldValue(field.identifier, LitopisAnswerValue.Flag(it))) },
                    )
                    // The field label sits beside the box.
                    Text(field.label)
                }
                // Each option gets its own radio row, selected when a stored Choice answer matches
                // its value.
                LitopisFieldKind.CHOICE -> field.options.forEach { option ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Picking an option sends a Choice answer with that option's value.
                        RadioButton(
                            selected = action.fieldValues.any { it.field == field.identifier && it.value == LitopisAnswerValue.Choice(option.value) },
                            onClick = { onAction(action.withFieldValue(field.identifier, LitopisAnswerValue.Choice(option.value))) },
                        )
                        // The option's label is shown; its value is what gets sent.
                        Text(option.label)
                    }
                }
                // The typed text is sent as a Date answer built from that same text on every
                // keystroke.
                LitopisFieldKind.DATE -> OutlinedTextField(
                    value = value(action, field),
                    onValueChange = { updated ->
                        onAction(action.withFieldValue(field.identifier, LitopisAnswerValue.Date(LitopisDateValue(updated, updated))))
                    },
                    label = { Text(field.label) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The active field id is set on the copy so the calendar's state keys and its
                // final answer target this field.
                LitopisFieldKind.CALENDAR -> WidgetProcedureCalendar(
                    action = action.copy(activeFieldId = field.identifier),
                    locale = locale,
                    copy = copy,
                    accent = accent,
                    radius = radius,
                    spacing = spacing,
                    onAction = onAction,
                )
            }
        }
        // Submit sends the action flagged as submitted and leaves every stored answer in place.
        Button(onClick = { onAction(action.copy(submitted = true)) }, shape = RoundedCornerShape(radius)) {
            Text(action.submitLabel ?: copy.send)
        }
    }
}

/** The text of [field]'s answer in [action]: typed text, a chosen value or a date's shown text. */
private fun value(action: LanlaTraProcedureAction, field: LitopisField): String =
    when (val answer = action.fieldValues.lastOrNull { it.field == field.identifier }?.value) {
        is LitopisAnswerValue.Text -> answer.value
        is LitopisAnswerValue.Choice -> answer.value
        is LitopisAnswerValue.Date -> answer.value.display
        is LitopisAnswerValue.Flag, null -> ""
    }

/**
 * Given its own JVM name because its parameters erase to the same signature as the other private
 * calendar.
 */
@Composable
@JvmName("WidgetProcedureFieldsCalendar")
private fun WidgetProcedureCalendar(
    action: LanlaTraProcedureAction,
    locale: String,
    copy: WidgetCopy,
    accent: Color,
    radius: Dp,
    spacing: WidgetSpacing,
    onAction: (LanlaTraProcedureAction) -> Unit,
) {
    // Eight elements are built. The first is the week start of the range's from date, or a fixed
    // fallback date when there is no range, and each later one is the week start of the month
    // after the previous one.
    val weeks = generateSequence(calendarWeekStart(action.canonicalRange?.from ?: LitopisDateValue("2026-01-01", "01.01.2026"))) {
        calendarWeekStart(calendarNextMonth(it))
    }.take(8).toList()
    // Keyed by action and active field, so switching fields resets the page and the selection.
    var visibleMonth by remember(action.id, action.activeFieldId) { mutableStateOf(weeks.firstOrNull()) }
    // No day is selected until the user taps one.
    var selected by remember(action.id, action.activeFieldId) { mutableStateOf<LitopisDateValue?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(spacing.xs())) {
        // The first seven characters of the ISO text, giving the year and month, or the calendar
        // title when there is no element.
        Text(visibleMonth?.iso?.substring(0, 7) ?: copy.dateCalendarTitle)
        // Only the first four of the eight elements are drawn as rows.
        weeks.filter { week -> weeks.indexOf(week) < 4 }.forEach { week ->
            Row(horizontalArrangement = Arrangement.spacedBy(spacing.xs())) {
                // The selectable flag only gates the tap; the button itself stays enabled.
                calendarDays(week).forEach { day ->
                    val enabled = calendarIsSelectable(day, action.canonicalRange)
                    // A selected day gets a stronger ring, at alpha 0.42 instead of 0.16.
                    TextButton(
                        // Days outside the allowed range leave the selection unchanged.
                        onClick = { if (enabled) selected = day },
                        modifier = Modifier
                            .sizeIn(minWidth = 52.dp, minHeight = 52.dp)
                            .clip(CircleShape)
                            .border(1.dp, accent.copy(alpha = if (selected == day) 0.42f else 0.16f), CircleShape)
                            .semantics { contentDescription = day?.iso.orEmpty() },
                    ) {
                        // A null day shows empty text.
                        Text(
                            day?.day?.toString().orEmpty(),
                            softWrap = false,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        }
        // Sends a Date answer for the active field; it stays disabled until a day is picked.
        Button(
            onClick = { selected?.let { onAction(action.withFieldValue(action.activeFieldId, LitopisAnswerValue.Date(it))) } },
            enabled = selected != null,
            shape = RoundedCornerShape(radius),
        ) {
            // The action's submit label, or send.
            Text(action.submitLabel ?: copy.send, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
