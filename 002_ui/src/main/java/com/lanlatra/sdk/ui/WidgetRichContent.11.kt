package com.lanlatra.sdk.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanlatra.sdk.ConversationMessage
import com.lanlatra.sdk.LanlaTraCommerceSummary
import com.lanlatra.sdk.LanlaTraProcedureAction
import com.lanlatra.sdk.LitopisAnswerValue
import com.lanlatra.sdk.LitopisDateValue
import com.lanlatra.sdk.LitopisFieldKind
import com.lanlatra.sdk.WidgetCopy
import com.lanlatra.sdk.WidgetSpacing

/**
 * Stateless card: each edit goes out through onAction as a changed copy of the action, and what is
 * shown is read back from the action, so edits appear only after the caller passes the updated
 * action back in.
 */
@Composable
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
    // A null field list gives an empty form, which still shows the title and the submit button.
    val fields = action.fields.orEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radius))
            .background(raised)
            .border(1.dp, accent.copy(alpha = 0.24f), RoundedCornerShape(radius))
            .padding(md(spacing)),
        verticalArrangement = Arrangement.spacedBy(sm(spacing)),
    ) {
        // Falls back to the id when no title is set.
        Text(action.title ?: action.id, style = MaterialTheme.typography.labelLarge)
        fields.forEach { field ->
            when (field.kind) {
                // These four kinds share one text field. Only EMAIL switches the keyboard and only
                // MULTI_LINE starts three lines tall, so PHONE uses the default keyboard.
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
                LitopisFieldKind.TOGGLE -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = action.fieldValues.any { it.field == field.identifier && it.value == LitopisAnswerValue.Flag(true) },
                        onCheckedChange = { onAction(action.withFieldValue(field.identifier, LitopisAnswerValue.Flag(it))) },
                    )
                    Text(field.label)
                }
                LitopisFieldKind.CHOICE -> field.options.forEach { option ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = action.fieldValues.any { it.field == field.identifier && it.value == LitopisAnswerValue.Choice(option.value) },
                            onClick = { onAction(action.withFieldValue(field.identifier, LitopisAnswerValue.Choice(option.value))) },
                        )
                        Text(option.label)
                    }
                }
                // The typed text fills both LitopisDateValue slots as is; nothing here parses or
                // checks it.
                LitopisFieldKind.DATE -> OutlinedTextField(
                    value = value(action, field),
                    onValueChange = { updated ->
                        onAction(action.withFieldValue(field.identifier, LitopisAnswerValue.Date(LitopisDateValue(updated, updated))))
                    },
                    label = { Text(field.label) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The field id goes in as activeFieldId so the calendar writes its pick to this
                // field and resets its remembered state per field.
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
        // Submitting only marks the action submitted; field values already reached the caller
        // through earlier onAction calls.
        Button(onClick = { onAction(action.copy(submitted = true)) }, shape = RoundedCornerShape(radius)) {
            Text(action.submitLabel ?: copy.send)
        }
    }
}

@Composable
private fun WidgetProcedureCalendar(
    action: LanlaTraProcedureAction,
    locale: String,
    copy: WidgetCopy,
    accent: Color,
    radius: Dp,
    spacing: WidgetSpacing,
    onAction: (LanlaTraProcedureAction) -> Unit,
) {
    // Each element is the week start of the month after the previous one, beginning at the range
    // start or a fixed fallback, for eight elements.
    val weeks = generateSequence(calendarWeekStart(action.canonicalRange?.from ?: LitopisDateValue("2026-01-01", "01.01.2026"))) {
        calendarWeekStart(calendarNextMonth(it))
    }.take(8).toList()
    // Keyed on action and field, so both remembered values reset when either changes.
    var visibleMonth by remember(action.id, action.activeFieldId) { mutableStateOf(weeks.firstOrNull()) }
    var selected by remember(action.id, action.activeFieldId) { mutableStateOf<LitopisDateValue?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(xs(spacing))) {
        // Shows the first seven characters of the ISO string, so that string must be at least
        // seven characters long.
        Text(visibleMonth?.iso?.substring(0, 7) ?: copy.dateCalendarTitle)
        // Only the first four of the eight generated elements are drawn.
        weeks.filter { week -> weeks.indexOf(week) < 4 }.forEach { week ->
            Row(horizontalArrangement = Arrangement.spacedBy(xs(spacing))) {
                // A day may be null; it draws as a blank button with an empty description.
                calendarDays(week).forEach { day ->
                    val enabled = calendarIsSelectable(day, action.canonicalRange)
                    TextButton(
                        // Days outside the allowed range leave the selection unchanged.
                        onClick = { if (enabled) selected = day },
                        modifier = Modifier
                            .sizeIn(minWidth = 52.dp, minHeight = 52.dp)
                            .clip(CircleShape)
                            .border(1.dp, accent.copy(alpha = if (selected == day) 0.42f else 0.16f), CircleShape)
                            .semantics { contentDescription = day?.iso.orEmpty() },
                    ) {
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
        // Stays disabled until a day is picked. Confirming stores the date on the active field but
        // does not mark the action submitted.
        Button(
            onClick = { selected?.let { onAction(action.withFieldValue(action.activeFieldId, LitopisAnswerValue.Date(it))) } },
            enabled = selected != null,
            shape = RoundedCornerShape(radius),
        ) {
            Text(action.submitLabel ?: copy.send, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
private fun WidgetCommerceResultCard(
    message: ConversationMessage,
    locale: String,
    copy: WidgetCopy,
    raised: Color,
    spacing: WidgetSpacing,
) {
    // Draws nothing when the message carries no commerce summary.
    val summary: LanlaTraCommerceSummary = message.commerceSummary ?: return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = raised,
        shape = RoundedCornerShape(20.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(md(spacing)),
            verticalArrangement = Arrangement.spacedBy(xs(spacing)),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(summary.title, style = MaterialTheme.typography.titleSmall)
            summary.lines.forEach { line -> Text(line) }
        }
    }
}
