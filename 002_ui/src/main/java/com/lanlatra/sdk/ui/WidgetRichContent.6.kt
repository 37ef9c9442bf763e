package com.lanlatra.sdk.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.lanlatra.sdk.ConversationMessage
import com.lanlatra.sdk.LanlaTraConversationForm
import com.lanlatra.sdk.LanlaTraConversationFormField
import com.lanlatra.sdk.LanlaTraProcedureAction
import com.lanlatra.sdk.LanlaTraProcedureActionRequest
import com.lanlatra.sdk.JsonRichContent
import com.lanlatra.sdk.WidgetCopy
import com.lanlatra.sdk.WidgetSpacing
import kotlinx.serialization.json.JsonElement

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

@Composable
fun WidgetCommerceResultCard(
    message: ConversationMessage,
    locale: String,
    copy: WidgetCopy,
    raised: Color,
    spacing: WidgetSpacing,
) {
    // No card is drawn when the message has no commerce result or no summary can be built for this
    // locale.
    val result = message.commerceResult ?: return
    val summary = JsonRichContent.commerceSummary(result, locale) ?: return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = raised,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.7f)),
    ) {
        WidgetCommerceResultCardBody(spacing, summary)
    }
}

@Composable
private fun WidgetConversationFormCardBody(
    spacing: WidgetSpacing,
    form: LanlaTraConversationForm,
    copy: WidgetCopy,
) {
    Column(Modifier.fillMaxWidth().padding(spacing.md()), verticalArrangement = Arrangement.spacedBy(spacing.xs())) {
        Text(form.name, style = MaterialTheme.typography.titleMedium)
        Text(
            if (form.status == "submitted") {
                copy.text("form.submitted")
            } else {
                copy.text("form.expired")
            },
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

private fun WidgetConversationFormCardFieldChanged(
    values: SnapshotStateMap<String, JsonElement>,
    field: LanlaTraConversationFormField,
    inputText: SnapshotStateMap<String, String>,
    value: JsonElement?,
    raw: String,
) {
    // Values that don't count as draft-present are dropped, so the map holds only filled answers;
    // a null that still counts as present leaves the stored value as it was.
    if (!value.isDraftPresent()) {
        values.remove(field.id)
    } else if (value != null) {
        values[field.id] = value
    }
    // The raw text map is kept apart from the parsed values and holds only non-blank input, so
    // clearing the box removes the key rather than storing an empty string.
    if (raw.isBlank()) {
        inputText.remove(field.id)
    } else {
        inputText[field.id] = raw
    }
}

private fun WidgetConversationFormSubmitSemantics(
    form: LanlaTraConversationForm,
    semantics: SemanticsPropertyReceiver,
) {
    // Screen readers announce the form's submit label for this element.
    semantics.contentDescription = form.submitLabel
}
