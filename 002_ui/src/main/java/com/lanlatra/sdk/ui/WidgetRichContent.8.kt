package com.lanlatra.sdk.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.lanlatra.sdk.LanlaTraConversationFormField
import com.lanlatra.sdk.WidgetSpacing
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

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
    when (field.type) {
        "select", "multi_select" -> {
            var expanded by remember { mutableStateOf(false) }
            var query by remember { mutableStateOf("") }
            // A value that is not a JsonArray gives an empty selection, and non-primitive elements
            // are dropped.
            val selected = (value as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
            val current = displayValue
            // The trimmed query filters case-insensitively, and a blank query keeps every option.
            // With ten or fewer options no filter box is shown, so the query stays empty.
            val options = field.options.filter { option ->
                val needle = query.trim()
                needle.isBlank() || option.contains(needle, ignoreCase = true)
            }
            Box(modifier = Modifier.fillMaxWidth()) {
                TextButton(
                    onClick = { expanded = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = field.name },
                    shape = RoundedCornerShape(radius),
                ) {
                    Text(
                        if (field.type == "multi_select") {
                            selected.joinToString(", ").ifBlank { field.name }
                        } else {
                            // Single select labels the button from displayValue, falling back to
                            // the field name when it is blank.
                            current.ifBlank { field.name }
                        },
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                ) {
                    // Long option lists get a filter box above the items.
                    if (field.options.size > 10) {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            label = { Text(field.name) },
                        )
                    }
                    options.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(if (field.type == "multi_select" && selected.contains(option)) "✓ $option" else option) },
                            onClick = {
                                if (field.type == "multi_select") {
                                    // The selection is rebuilt from value on every recomposition,
                                    // so toggling adds a new pick at the end or removes an
                                    // existing one. The menu stays open for further picks.
                                    val next = if (selected.contains(option)) selected - option else selected + option
                                    onValue(JsonArray(next.map { JsonPrimitive(it) }), next.joinToString(", "))
                                } else {
                                    onValue(JsonPrimitive(option), option)
                                    // Only single select closes the menu after a pick.
                                    expanded = false
                                }
                            },
                        )
                    }
                }
            }
        }
        "date" -> {
            WidgetFormDateInput(
                value = displayValue,
                onValue = { raw -> onValue(raw.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) }, raw) },
                accent = accent,
                radius = radius,
                locale = locale,
            )
        }
        else -> {
            OutlinedTextField(
                value = displayValue,
                onValueChange = { raw ->
                    val element = when {
                        // Blank input clears the value to null instead of storing an empty string.
                        raw.isBlank() -> null
                        // A number field that fails to parse sends a null value but keeps the
                        // typed text, so "1." shows as typed and sets no value, while "12" becomes
                        // the double 12.0.
                        field.type == "number" -> raw.toDoubleOrNull()?.let { JsonPrimitive(it) }
                        else -> JsonPrimitive(raw)
                    }
                    onValue(element, raw)
                },
                label = { Text(field.name) },
                shape = RoundedCornerShape(radius),
                singleLine = field.type != "long_text",
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = field.name },
            )
        }
    }
}
