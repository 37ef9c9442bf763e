/*
 * Tests two JSON contracts with JUnit and kotlinx.serialization values. ConversationFormContract
 * validates a conversation form's answers by field type and picks the answers worth submitting.
 * JsonRichContent.commerceSummary turns a commerce result object into lines formatted for a
 * locale. Each assertion compares a whole result with assertEquals, so an extra or missing key
 * fails the test as surely as a wrong value.
 */
package com.lanlatra.sdk

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class ConversationFormContractTest {
    /**
     * One field of each type the contract checks, so a single answer map exercises every
     * validator; only name is required, and size and extras list their allowed options.
     */
    private val form = LanlaTraConversationForm(
        "form-1", "Booking", "open", "Send",
        listOf(
            LanlaTraConversationFormField("name", "Name", "text", required = true),
            LanlaTraConversationFormField("age", "Age", "number"),
            LanlaTraConversationFormField("mail", "Email", "email"),
            LanlaTraConversationFormField("site", "Site", "url"),
            LanlaTraConversationFormField("day", "Day", "date"),
            LanlaTraConversationFormField("ok", "Agree", "boolean"),
            LanlaTraConversationFormField("size", "Size", "select", options = listOf("S", "M")),
            LanlaTraConversationFormField("extras", "Extras", "multi_select", options = listOf("a", "b")),
        ),
    )

    @Test
    fun eachFieldTypeIsValidated() {
        // Each answer fits its field: age is a JSON number, the date exists because 2024 is a leap
        // year, size is a listed option and extras is an array of listed options.
        val good = mapOf(
            "name" to JsonPrimitive("Ada"), "age" to JsonPrimitive(36), "mail" to JsonPrimitive("ada@example.test"),
            "site" to JsonPrimitive("https://example.test"), "day" to JsonPrimitive("2024-02-29"), "ok" to JsonPrimitive(true),
            "size" to JsonPrimitive("M"), "extras" to JsonArray(listOf(JsonPrimitive("a"))),
        )
        assertEquals(emptyMap<String, String>(), ConversationFormContract.validation(form, good))
        // Each answer breaks its own field's rule once: a blank required name, the age as a
        // string, a mail with no dot after the at sign, an ftp address, 29 February of a non-leap
        // year, "yes" for a boolean, and an unlisted size and extra.
        val bad = mapOf(
            "name" to JsonPrimitive("  "), "age" to JsonPrimitive("36"), "mail" to JsonPrimitive("ada@example"),
            "site" to JsonPrimitive("ftp://example.test"), "day" to JsonPrimitive("2023-02-29"), "ok" to JsonPrimitive("yes"),
            "size" to JsonPrimitive("XL"), "extras" to JsonArray(listOf(JsonPrimitive("c"))),
        )
        // A blank required field reports "required" rather than "invalid"; every other broken
        // field maps to "invalid".
        assertEquals(
            mapOf("name" to "required") + listOf("age", "mail", "site", "day", "ok", "size", "extras").associateWith { "invalid" },
            ConversationFormContract.validation(form, bad),
        )
    }

    @Test
    fun submissionKeepsOnlyTheFormsFilledFields() {
        // JsonNull, an empty array and an empty string all count as unfilled, and "other" names no
        // field of the form, so only name should survive.
        val values = mapOf(
            "name" to JsonPrimitive("Ada"), "age" to JsonNull, "extras" to JsonArray(emptyList()),
            "mail" to JsonPrimitive(""), "other" to JsonPrimitive("x"),
        )
        assertEquals(mapOf("name" to JsonPrimitive("Ada")), ConversationFormContract.submissionValues(form, values))
    }
}

class JsonRichContentTest {
    private fun result(json: String) = kotlinx.serialization.json.Json.parseToJsonElement(json) as kotlinx.serialization.json.JsonObject

    @Test
    fun commerceSummaryFormatsItemsAndTotalForTheLocaleOrIsNull() {
        // Amounts are in minor units: 2 × 1250 gives 2500, shown as 25,00 € in German with a
        // no-break space before the sign, and the total line uses the same format.
        val summary = JsonRichContent.commerceSummary(
            result("""{"title":"Order","currency":"EUR","items":[{"name":"Cut","quantity":2,"unitAmount":1250}],"totalAmount":2500}"""), "de-DE",
        )
        assertEquals(LanlaTraCommerceSummary("Order", listOf("2 × Cut: 25,00\u00a0€", "Total: 25,00\u00a0€")), summary)
        // No summary comes from a result with no items, or from one whose currency code is not a
        // known currency.
        assertEquals(null, JsonRichContent.commerceSummary(result("""{"title":"Order","currency":"EUR","items":[],"totalAmount":0}"""), "en"))
        assertEquals(null, JsonRichContent.commerceSummary(result("""{"title":"Order","currency":"XYZ1","items":[{"name":"a","unitAmount":1}],"totalAmount":1}"""), "en"))
    }
}
