package com.lanlatra.sdk.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanlatra.sdk.LanlaTraConversationFormField
import com.lanlatra.sdk.WidgetSpacing
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

// Draws one form input chosen by the field's type.
@Composable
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
    when (field.type) {
        "date" -> {
            val stored = (value as? JsonPrimitive)?.contentOrNull ?: ""
            // Any non-blank display text wins over the stored value. The stored value is empty
            // when it is JSON null or not a primitive.
            val current = if (displayValue.isNotBlank()) displayValue else stored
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
            // Anything that does not read as boolean true shows as unchecked, including null and
            // non-primitives. The display text is "true" or "false".
            Checkbox(checked = (value as? JsonPrimitive)?.booleanOrNull == true, onCheckedChange = { next -> onValue(JsonPrimitive(next), next.toString()) })
            Text(field.name)
        }
        "multi_select", "select" -> {
            // Keyed by field.id so the open state and search text reset when this slot shows a
            // different field.
            var expanded by remember(field.id) { mutableStateOf(false) }
            var query by remember(field.id) { mutableStateOf("") }
            val selected = if (field.type == "multi_select") {
                (value as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
            } else {
                emptyList()
            }
            // Only used for single select. An array value gives an empty string, so the button
            // falls back to the field name.
            val storedSelected = (value as? JsonPrimitive)?.contentOrNull.orEmpty()
            // A blank query shows every option. Otherwise the match is a case-insensitive
            // substring, so "ma" keeps "Email".
            val filteredOptions = field.options.filter { option ->
                query.isBlank() || option.contains(query, ignoreCase = true)
            }

            Column {
                TextButton(
                    onClick = { expanded = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .semantics(mergeDescendants = false) {
                            contentDescription = field.name
                        },
                ) {
                    Text(
                        text = when {
                            field.type == "multi_select" && selected.isNotEmpty() -> selected.joinToString(", ")
                            field.type != "multi_select" && storedSelected.isNotBlank() -> storedSelected
                            else -> field.name
                        },
                    )
                }

                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                ) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        singleLine = true,
                    )
                    filteredOptions.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option) },
                            onClick = {
                                if (field.type == "multi_select") {
                                    // Toggles the tapped option. With ["a","b"] selected, tapping
                                    // "b" stores ["a"] and shows "a". A new pick goes at the end,
                                    // so the order of picks is kept.
                                    val next = if (option in selected) selected - option else selected + option
                                    onValue(JsonArray(next.map { JsonPrimitive(it) }), next.joinToString(", "))
                                } else {
                                    // Single select stores a plain string and closes the menu.
                                    // Multi select leaves the menu open so more options can be
                                    // toggled.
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
            val stored = (value as? JsonPrimitive)?.contentOrNull ?: ""
            val current = if (displayValue.isNotBlank()) displayValue else stored
            // This only picks the keyboard. The text is still stored as a string primitive,
            // unchecked.
            val keyboardType = when (field.type) {
                "number" -> KeyboardType.Number
                "email" -> KeyboardType.Email
                else -> KeyboardType.Text
            }
            // Every type not handled above ends up here. Only "textarea" allows more than one
            // line.
            OutlinedTextField(
                value = current,
                onValueChange = { next -> onValue(JsonPrimitive(next), next) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = spacing.xs())
                    .semantics(mergeDescendants = false) {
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
