package com.lanlatra.sdk

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

public data class LanlaTraConversationFormField(
    public val id: String,
    public val name: String,
    /** text, long_text, textarea, number, email, url, date, boolean, select or multi_select. */
    public val type: String,
    public val required: Boolean = false,
    public val options: List<String> = emptyList(),
    public val hidden: Boolean = false,
    public val value: JsonElement? = null,
)

/** A form the service put into the conversation; [status] is "open", "submitted" or "expired". */
public data class LanlaTraConversationForm(
    public val id: String,
    public val name: String,
    public val status: String,
    public val submitLabel: String,
    public val fields: List<LanlaTraConversationFormField>,
)

public data class LanlaTraCommerceSummary(
    public val title: String,
    public val lines: List<String>,
)

/** A message of the conversation, with the rich content the service may attach to it. */
public data class ConversationMessage(
    public val id: String,
    public val author: String,
    public val text: String,
    public val createdAt: String,
    public val attachments: List<LanlaTraAttachment> = emptyList(),
    public val form: LanlaTraConversationForm? = null,
    public val procedure: LanlaTraProcedureAction? = null,
    public val commerceResult: JsonObject? = null,
    public val commerceSummary: LanlaTraCommerceSummary? = null,
    /** The workflow whose options this message offers. */
    public val workflowId: String? = null,
    public val workflowOptions: List<WidgetWorkflowOption> = emptyList(),
)

public object JsonRichContent {
    /**
     * Title and one line per item plus the total, amounts in minor units of the result's currency,
     * formatted for [locale]; null where the result lacks a title, currency or items.
     */
    public fun commerceSummary(result: JsonObject, locale: String): LanlaTraCommerceSummary? = runCatching {
        val title = result.getValue("title").jsonPrimitive.content
        val currency = Currency.getInstance(result.getValue("currency").jsonPrimitive.content)
        val format = NumberFormat.getCurrencyInstance(Locale.forLanguageTag(locale)).apply { this.currency = currency }
        fun money(minor: Long) = format.format(BigDecimal.valueOf(minor, currency.defaultFractionDigits))
        val items = result.getValue("items").jsonArray.map { it.jsonObject }
        if (items.isEmpty()) return null
        val lines = items.map { item ->
            val quantity = item["quantity"]?.jsonPrimitive?.longOrNull ?: 1
            val amount = quantity * item.getValue("unitAmount").jsonPrimitive.longOrNull!!
            "$quantity × ${item.getValue("name").jsonPrimitive.content}: ${money(amount)}"
        }
        LanlaTraCommerceSummary(title, lines + "Total: ${money(result.getValue("totalAmount").jsonPrimitive.longOrNull!!)}")
    }.getOrNull()
}

public object ConversationFormContract {
    private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

    /** Field id to the reason its value is refused: a required field with no value, or a value of the wrong kind. */
    public fun validation(form: LanlaTraConversationForm, values: Map<String, JsonElement>): Map<String, String> =
        form.fields.mapNotNull { field ->
            val value = values[field.id]?.takeIf(::isPresent)
            when {
                value == null -> if (field.required) field.id to "required" else null
                !isValid(field, value) -> field.id to "invalid"
                else -> null
            }
        }.toMap()

    /** The values to send: only the form's own fields, and only those that hold a value. */
    public fun submissionValues(form: LanlaTraConversationForm, values: Map<String, JsonElement>): Map<String, JsonElement> =
        form.fields.mapNotNull { field -> values[field.id]?.takeIf(::isPresent)?.let { field.id to it } }.toMap()

    private fun isPresent(value: JsonElement): Boolean = when (value) {
        JsonNull -> false
        is JsonArray -> value.isNotEmpty()
        is JsonPrimitive -> !value.isString || value.content.isNotBlank()
        else -> true
    }

    private fun isValid(field: LanlaTraConversationFormField, value: JsonElement): Boolean {
        val text = (value as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
        return when (field.type) {
            "number" -> value is JsonPrimitive && !value.isString && value.content.toDoubleOrNull()?.isFinite() == true
            "boolean" -> value is JsonPrimitive && !value.isString && value.booleanOrNull != null
            "multi_select" -> value is JsonArray && value.all { (it as? JsonPrimitive)?.contentOrNull in field.options }
            "select" -> text in field.options
            "email" -> text != null && EMAIL.matches(text)
            "url" -> text != null && runCatching {
                java.net.URI(text).let { (it.scheme == "http" || it.scheme == "https") && !it.host.isNullOrBlank() }
            }.getOrDefault(false)
            "date" -> LitopisDateValue.parse(text) != null
            else -> text != null && text.toByteArray().size <= 65_536
        }
    }
}
