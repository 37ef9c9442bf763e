package com.lanlatra.sdk.ui

import android.net.Uri
import com.lanlatra.sdk.LanlaTraConversationFormField
import com.lanlatra.sdk.LitopisDateValue
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Checks whether a draft value is acceptable for this form field's type.
private fun LanlaTraConversationFormField.isValidDraft(value: JsonElement?, raw: String): Boolean {
    // An empty array passes multi_select. Number rejects quoted numerals, NaN and infinity. Other
    // types allow up to 65,536 UTF-8 bytes, so text made only of three-byte characters stops at
    // 21,845.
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
    if (this == null || this == JsonNull) return false
    // Numbers and booleans always count as present, and so does any JSON object, even an empty
    // one.
    return when (this) {
        is JsonArray -> this.isNotEmpty()
        is JsonPrimitive -> this.contentOrNull?.isNotBlank() == true
        else -> true
    }
}
