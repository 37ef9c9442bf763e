package com.lanlatra.sdk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.lanlatra.sdk.LanlaTraProcedureAction
import com.lanlatra.sdk.LanlaTraProcedureChoice
import com.lanlatra.sdk.LitopisDateValue
import com.lanlatra.sdk.WidgetCopy
import com.lanlatra.sdk.WidgetProcedureLocaleCatalog
import com.lanlatra.sdk.WidgetSpacing

// Accessibility descriptions, labels and answer handling for the
// date input and the procedure card.

private fun SemanticsPropertyReceiver.previousRecordsDescription(locale: String) {
    // Falls back to the English literal when the catalog has no message for this locale.
    contentDescription = WidgetProcedureLocaleCatalog.message(locale, "procedure.action.records.previous") ?: "Previous"
}

private fun SemanticsPropertyReceiver.nextRecordsDescription(locale: String) {
    contentDescription = WidgetProcedureLocaleCatalog.message(locale, "procedure.action.records.next") ?: "Next"
}

private fun SemanticsPropertyReceiver.monthDescription(label: String, visibleMonth: MutableState<LitopisDateValue>) {
    // Reads the state value, so the description follows the visible month, e.g. "Date 2024-05".
    contentDescription = "$label ${visibleMonth.value.monthISO}"
}

private fun SemanticsPropertyReceiver.dateDescription(date: LitopisDateValue?, label: String) {
    // A null date has no ISO value, so the field label is used instead. This keeps the element
    // from getting an empty description.
    contentDescription = date?.iso ?: label
}

@Composable
private fun RowScope.dayLabel(date: LitopisDateValue?) {
    Text(
        if (date == null) "" else date.day.toString(),
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun replayFormDateInput(label: String, value: String, locale: String, onValue: (String) -> Unit, accent: Color, spacing: WidgetSpacing) {
    WidgetFormDateInput(label, value, locale, onValue, accent, spacing)
}

private fun procedureAnswer(answer: MutableState<String>): String = answer.value

private fun setProcedureAnswer(answer: MutableState<String>, value: String) {
    answer.value = value
}

@Composable
private fun RowScope.choiceLabel(choice: LanlaTraProcedureChoice) {
    Text(choice.label, style = MaterialTheme.typography.bodyLarge)
}

private fun onAnswerChanged(answer: MutableState<String>, value: String) {
    setProcedureAnswer(answer, value)
}

@Composable
private fun promptText(action: LanlaTraProcedureAction, copy: WidgetCopy) {
    Text(action.prompt ?: copy.text("field.message"))
}

@Composable
private fun RowScope.submitLabel(action: LanlaTraProcedureAction, copy: WidgetCopy) {
    Text(action.submitLabel ?: copy.send, style = MaterialTheme.typography.bodyLarge)
}

private fun submitAnswer(
    onAction: (com.lanlatra.sdk.LanlaTraProcedureActionRequest) -> Unit,
    action: LanlaTraProcedureAction,
    locale: String,
    answer: MutableState<String>,
) {
    // Reads the answer at the moment of submit, so the request carries the latest text under the
    // "answer" key. An empty answer is sent as-is.
    onAction(action.request("answer", procedureAnswer(answer), locale))
}

@Composable
private fun RowScope.confirmLabel(action: LanlaTraProcedureAction, copy: WidgetCopy) {
    Text(action.confirmLabel ?: copy.send, style = MaterialTheme.typography.bodyLarge)
}

@Composable
private fun RowScope.declineLabel(action: LanlaTraProcedureAction, copy: WidgetCopy) {
    Text(action.declineLabel ?: copy.text("action.back"), style = MaterialTheme.typography.bodyLarge)
}

@Composable
private fun RowScope.openCheckoutLabel(
    locale: String,
    action: LanlaTraProcedureAction,
    copy: WidgetCopy,
) {
    // The catalog text takes priority over the action's own submitLabel, unlike the plain submit
    // label, where the action's text wins. copy.send is used only when both are null.
    Text(
        WidgetProcedureLocaleCatalog.message(locale, "procedure.action.open_checkout")
            ?: action.submitLabel
            ?: copy.send,
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun RowScope.changeDateLabel(locale: String, copy: WidgetCopy) {
    Text(
        WidgetProcedureLocaleCatalog.message(locale, "procedure.action.change_date") ?: copy.text("action.back"),
        style = MaterialTheme.typography.bodyLarge,
    )
}
