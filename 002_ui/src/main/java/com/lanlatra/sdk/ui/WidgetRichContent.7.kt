package com.lanlatra.sdk.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanlatra.sdk.ConversationFormContract
import com.lanlatra.sdk.LanlaTraConversationForm
import com.lanlatra.sdk.WidgetCopy
import com.lanlatra.sdk.WidgetSpacing
import kotlinx.serialization.json.JsonElement

// Body of the conversation form card: the form name, one input per visible field, and the submit button.
@Composable
private fun WidgetConversationFormCard(
    form: LanlaTraConversationForm,
    copy: WidgetCopy,
    accent: Color,
    raised: Color,
    locale: String,
    radius: Dp,
    spacing: WidgetSpacing,
    onSubmit: (Map<String, JsonElement>) -> Unit,
) {
    val visibleFields = remember(form) { form.fields.filterNot { it.hidden } }
    // Keyed on form.id, not form, so a new form object with the same id keeps what the user has
    // entered, while visibleFields is recomputed.
    val values = remember(form.id) {
        mutableStateMapOf<String, JsonElement>().apply {
            initialize(form)
        }
    }
    val inputText = remember(form.id) {
        mutableStateMapOf<String, String>().apply {
            initializeInputText(form)
        }
    }
    // Checks the whole form, hidden fields included, against a copy of the current values. Any
    // error disables the submit button.
    val invalid = ConversationFormContract.validation(form, values.toMap()).isNotEmpty()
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
            visibleFields.forEach { field ->
                FormField(
                    field,
                    values[field.id],
                    inputText[field.id].orEmpty(),
                    { value, text ->
                        values[field.id] = value
                        // Both maps are updated together so the typed text stays in step with the
                        // stored value.
                        inputText[field.id] = text
                    },
                    accent,
                    radius,
                    locale,
                    spacing,
                )
            }
            OutlinedButton(
                onClick = { onSubmit(ConversationFormContract.submissionValues(form, values.toMap())) },
                enabled = !invalid,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .semantics(mergeDescendants = false) { contentDescription = form.submitLabel },
                shape = RoundedCornerShape(radius),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = raised,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
            ) {
                Text(
                    text = form.submitLabel,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
    WidgetSurface(
        radius = radius,
        borderColor = MaterialTheme.colorScheme.outline,
    ) {
        formBody()
    }
}

/**
 * Fields without a value get no entry, so FormField receives null for them. Hidden fields are
 * seeded too, so their values reach validation and submission.
 */
private fun SnapshotStateMap<String, JsonElement>.initialize(form: LanlaTraConversationForm?) {
    clear()
    form?.fields.orEmpty().forEach { field ->
        field.value?.let { put(field.id, it) }
    }
}

/**
 * Unlike values, every field gets an entry, set to an empty string when it has no value.
 */
private fun SnapshotStateMap<String, String>.initializeInputText(form: LanlaTraConversationForm?) {
    clear()
    form?.fields.orEmpty().forEach { field ->
        put(field.id, field.value?.scalarText.orEmpty())
    }
}
