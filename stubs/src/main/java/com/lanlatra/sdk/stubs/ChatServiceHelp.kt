/*
 * The chat service stand-in's help part: workflows from chat-service.json put their options, form
 * cards and procedure cards into the conversation; a submitted form is checked against its fields; a
 * procedure run moves through its steps (choice, typed answer, a date with availability computed for
 * the month asked, confirmation, checkout link, back) and refuses a stale expectedRunVersion; a
 * confirmed run adds a commerce result computed from what was chosen.
 */
package com.lanlatra.sdk.stubs

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/** The help part of one conversation; each call answers an HTTP status, 200 when it was taken. */
internal class ChatServiceHelp(
    private val data: JsonObject,
    private val messages: MutableList<JsonObject>,
    private val newMessage: (author: String, text: String) -> JsonObject,
) {
    private class Run(val id: String, val procedure: String, val messageId: String) {
        var version = 1
        var step = "service"
        val answers = mutableMapOf<String, String>()
        var month: String? = null
        var completed = false
    }

    private val runs = mutableMapOf<String, Run>()
    private val prefills = mutableMapOf<String, JsonObject>()
    private val workflows get() = data.getValue("content").jsonObject.getValue("workflows").jsonArray.map { it.jsonObject }

    /** Starts [workflowId]; its forms start with the [prefill] values of the fields it names. */
    fun startWorkflow(workflowId: String, prefill: JsonObject): Int {
        val workflow = workflows.firstOrNull { it.text("id") == workflowId } ?: return 404
        prefills[workflowId] = prefill
        messages += JsonObject(
            newMessage("agent", workflow.text("prompt")) + ("workflow" to buildJsonObject {
                put("workflowId", workflowId)
                put("stepId", "choose")
                put("options", JsonArray(workflow.getValue("options").jsonArray.map { option ->
                    buildJsonObject { put("id", option.jsonObject.text("id")); put("label", option.jsonObject.text("label")) }
                }))
            }),
        )
        return 200
    }

    fun selectOption(workflowId: String, optionId: String): Int {
        val option = workflows.firstOrNull { it.text("id") == workflowId }?.getValue("options")?.jsonArray
            ?.map { it.jsonObject }?.firstOrNull { it.text("id") == optionId } ?: return 404
        messages += newMessage("visitor", option.text("label"))
        option["form"]?.jsonPrimitive?.content?.let { formId ->
            val form = data.getValue("forms").jsonObject.getValue(formId).jsonObject
            val prefill = prefills[workflowId].orEmpty()
            val fields = form.getValue("fields").jsonArray.map { field ->
                prefill[field.jsonObject.text("id")]?.let { JsonObject(field.jsonObject + ("value" to it)) } ?: field
            }
            val card = form + mapOf(
                "id" to JsonPrimitive(UUID.randomUUID().toString()),
                "status" to JsonPrimitive("open"),
                "fields" to JsonArray(fields),
            )
            messages += JsonObject(newMessage("agent", "") + ("form" to JsonObject(card)))
        }
        option["procedure"]?.jsonPrimitive?.content?.let { procedure ->
            val message = newMessage("agent", "")
            val run = Run(UUID.randomUUID().toString(), procedure, message.text("id")).also { runs[it.id] = it }
            messages += JsonObject(message + ("procedure" to card(run)))
        }
        return 200
    }

    /** Marks the form submitted when each value suits its field. */
    fun submitForm(formId: String, values: JsonObject): Int {
        val index = messages.indexOfFirst { it["form"]?.jsonObject?.text("id") == formId }
        if (index < 0) return 404
        val form = messages[index].getValue("form").jsonObject
        if (form.text("status") != "open") return 409
        val fields = form.getValue("fields").jsonArray.map { it.jsonObject }
        if (values.keys.any { key -> fields.none { it.text("id") == key } }) return 422
        val valid = fields.all { field -> suits(field, values[field.text("id")]) }
        if (!valid) return 422
        messages[index] = JsonObject(messages[index] + ("form" to JsonObject(form + ("status" to JsonPrimitive("submitted")))))
        messages += newMessage("agent", "Thanks, we got ${values.size} answers for ${form.text("name")}.")
        return 200
    }

    private fun suits(field: JsonObject, value: JsonElement?): Boolean {
        if (value == null || value == JsonNull) return field["required"]?.jsonPrimitive?.booleanOrNull != true
        val primitive = value as? JsonPrimitive
        val options = field["options"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        return when (field.text("type")) {
            "number" -> primitive != null && !primitive.isString && primitive.doubleOrNull != null
            "boolean" -> primitive != null && !primitive.isString && primitive.booleanOrNull != null
            "email" -> primitive?.isString == true && Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(primitive.content)
            "date" -> primitive?.isString == true && runCatching { LocalDate.parse(primitive.content) }.isSuccess
            "select" -> primitive?.contentOrNull in options
            "multi_select" -> value is JsonArray && value.all { it.jsonPrimitive.content in options }
            else -> primitive?.isString == true && primitive.content.isNotBlank()
        }
    }

    /** Takes one step of a run; the card in the conversation shows where the run stands. */
    fun procedureAction(request: JsonObject): Int {
        val type = request.text("type")
        val value = request.text("value")
        val run = request["runId"]?.jsonPrimitive?.contentOrNull?.let(runs::get) ?: return 400
        if (request["expectedRunVersion"]?.jsonPrimitive?.contentOrNull != run.version.toString()) return 409
        if (run.completed) return 409
        when {
            type == "back" && value in STEPS.subList(0, STEPS.indexOf(run.step)) -> run.step = value
            run.step == "service" && type == "select" && services(run).any { it.text("value") == value } -> {
                run.answers["service"] = value
                run.step = "name"
            }
            run.step == "name" && type == "text" && value.isNotBlank() -> {
                run.answers["name"] = value.trim()
                run.step = "date"
            }
            run.step == "date" && type == "availability" && runCatching { YearMonth.parse(value) }.isSuccess -> run.month = value
            run.step == "date" && type == "calendar_date" && value in available(run.month) -> {
                run.answers["date"] = value
                run.step = "confirm"
            }
            run.step == "confirm" && type == "decline" -> run.step = "date"
            run.step == "confirm" && type == "confirm" -> {
                run.completed = true
                val service = services(run).first { it.text("value") == run.answers["service"] }
                val currency = procedure(run).text("currency")
                val amount = service.getValue("unitAmount").jsonPrimitive.long
                val result = buildJsonObject {
                    put("title", "Booking for ${run.answers["name"]}")
                    put("currency", currency)
                    put("items", buildJsonArray {
                        add(buildJsonObject { put("name", service.text("label")); put("quantity", 1); put("unitAmount", amount) })
                    })
                    put("totalAmount", amount)
                }
                val text = "Your visit on ${run.answers["date"]} is booked."
                messages += JsonObject(newMessage("agent", text) + ("commerceResult" to result))
            }
            else -> return 422
        }
        run.version++
        val index = messages.indexOfFirst { it.text("id") == run.messageId }
        messages[index] = JsonObject(messages[index] + ("procedure" to card(run)))
        return 200
    }

    private fun procedure(run: Run) = data.getValue("procedures").jsonObject.getValue(run.procedure).jsonObject

    private fun services(run: Run) =
        procedure(run).getValue("services").jsonArray.map { it.jsonObject }

    /** Weekdays of the month from tomorrow on, within two months. */
    private fun available(month: String?): List<String> {
        val asked = month?.let { runCatching { YearMonth.parse(it) }.getOrNull() } ?: return emptyList()
        val tomorrow = LocalDate.now(ZoneOffset.UTC).plusDays(1)
        return (1..asked.lengthOfMonth()).map { asked.atDay(it) }
            .filter { it >= tomorrow && it < tomorrow.plusMonths(2) }
            .filter { it.dayOfWeek != DayOfWeek.SATURDAY && it.dayOfWeek != DayOfWeek.SUNDAY }
            .map(LocalDate::toString)
    }

    private fun card(run: Run): JsonObject = buildJsonObject {
        put("id", run.messageId)
        put("title", procedure(run).text("title"))
        put("procedureId", run.procedure)
        put("runId", run.id)
        put("runUpdatedAt", run.version.toString())
        put("stepId", run.step)
        put("parameterId", run.step)
        put("timeZone", "UTC")
        STEPS.getOrNull(STEPS.indexOf(run.step) - 1)?.takeUnless { run.completed }?.let { put("backStepId", it) }
        when {
            run.completed -> {
                put("phase", "completed")
                put("prompt", "Booked. You can pay now or at your visit.")
                put("hostedCheckoutUrl", "https://checkout.example.test/runs/${run.id}")
            }
            run.step == "service" -> {
                put("phase", "selecting")
                put("parameterType", "choice")
                put("prompt", "Which service?")
                put("choices", JsonArray(services(run).map { service ->
                    buildJsonObject { put("label", service.text("label")); put("value", service.text("value")) }
                }))
            }
            run.step == "name" -> {
                put("phase", "collecting")
                put("parameterType", "text")
                put("prompt", "Whose name is the booking under?")
                put("submitLabel", "Continue")
            }
            run.step == "date" -> {
                put("phase", "collecting")
                put("parameterType", "date")
                put("prompt", "Which day suits you?")
                put("calendarMode", true)
                put("buttonLabel", "Book this day")
                put("earliestDate", LocalDate.now(ZoneOffset.UTC).plusDays(1).toString())
                run.month?.let { month ->
                    put("dateAvailabilityMonth", month)
                    put("calendarAvailabilityLoaded", true)
                    put("availableDates", JsonArray(available(month).map(::JsonPrimitive)))
                }
            }
            else -> {
                put("phase", "awaiting_confirmation")
                put("prompt", "Please check your booking.")
                put("confirmLabel", "Confirm booking")
                put("declineLabel", "Pick another day")
                put("confirmationDetails", JsonArray(listOf("service", "name", "date").map { key ->
                    buildJsonObject { put("label", key.replaceFirstChar(Char::uppercase)); put("value", run.answers.getValue(key)) }
                }))
            }
        }
    }

    private fun JsonObject.text(name: String) = getValue(name).jsonPrimitive.content

    private companion object {
        val STEPS = listOf("service", "name", "date", "confirm")
    }
}
