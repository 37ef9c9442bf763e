/*
 * Stand-in for the chat service that the widget's client talks to (the real service cannot be had
 * here), over HTTP on this machine; its port is the setting `lanlatra.chat.port` (0: any free port).
 * Sessions and conversations are kept in memory per account scope; a send with a known idempotency key
 * answers the message it made before; experience, copy and help content come from chat-service.json.
 * Where the service would answer as an agent, it answers from what it was sent.
 */
package com.lanlatra.sdk.stubs

import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ChatServiceStandIn(port: Int = System.getProperty("lanlatra.chat.port", "0").toInt()) : AutoCloseable {
    private inner class Conversation {
        val messages = mutableListOf<JsonObject>()
        val help = ChatServiceHelp(content, messages, ::message)
        val sent = mutableMapOf<String, JsonObject>()
        val attachments = mutableMapOf<String, String>()
    }

    private val content = Json.parseToJsonElement(
        checkNotNull(javaClass.getResourceAsStream("/chat-service.json")).bufferedReader().use { it.readText() },
    ).jsonObject
    private val sessions = ConcurrentHashMap<String, String>()
    private val conversations = ConcurrentHashMap<String, Conversation>()
    private val server = MockWebServer()

    /** Failing sends answer 503 while this is set. */
    @Volatile var refuseSends = false

    val origin: String
        get() = "http://localhost:${server.port}"

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@ChatServiceStandIn) { answer(request) }
        }
        server.start(port)
    }

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method == "POST" && request.path == "/v1/sessions") {
            val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
            val scope = body["accountScope"]?.jsonPrimitive?.content ?: return status(400)
            val token = UUID.randomUUID().toString()
            sessions[token] = scope
            return json(buildJsonObject { put("sessionId", UUID.randomUUID().toString()); put("sessionToken", token) })
        }
        val scope = sessions[request.getHeader("Authorization")?.removePrefix("Bearer ")] ?: return status(401)
        val conversation = conversations.getOrPut(scope, ::Conversation)
        return when {
            request.method == "GET" && request.path == "/v1/widget" ->
                json(JsonObject(content.filterKeys { it in setOf("experience", "copy", "content") }))
            request.method == "POST" && request.path.orEmpty().startsWith("/v1/") && request.path != "/v1/messages" -> {
                val body = Json.parseToJsonElement(request.body.readUtf8().ifEmpty { "{}" }).jsonObject
                val parts = request.path!!.removePrefix("/v1/").split('/')
                val code = when {
                    parts.size == 3 && parts[0] == "workflows" && parts[2] == "start" ->
                        conversation.help.startWorkflow(parts[1], body["prefill"]?.jsonObject ?: JsonObject(emptyMap()))
                    parts.size == 3 && parts[0] == "workflows" && parts[2] == "options" ->
                        conversation.help.selectOption(parts[1], body["optionId"]?.jsonPrimitive?.content.orEmpty())
                    parts.size == 3 && parts[0] == "forms" && parts[2] == "submit" ->
                        conversation.help.submitForm(parts[1], body["values"]?.jsonObject ?: JsonObject(emptyMap()))
                    parts == listOf("procedures", "actions") -> conversation.help.procedureAction(body)
                    else -> 404
                }
                if (code == 200) json(JsonObject(emptyMap())) else status(code)
            }
            request.method == "GET" && request.path == "/v1/messages" ->
                json(buildJsonObject { put("messages", JsonArray(conversation.messages)) })
            request.method == "POST" && request.path == "/v1/messages" -> {
                if (refuseSends) return status(503)
                val key = request.getHeader("Idempotency-Key") ?: return status(400)
                conversation.sent[key]?.let { return json(buildJsonObject { put("message", it) }) }
                val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
                val text = body["text"]?.jsonPrimitive?.content ?: return status(400)
                // Each attachment's bytes must be as many as it declares.
                val files = body["attachments"]?.jsonArray.orEmpty().map { it.jsonObject }
                val decoded = files.map { Base64.getDecoder().decode(it.getValue("data").jsonPrimitive.content) }
                if (files.indices.any { decoded[it].size.toLong() != files[it].getValue("sizeBytes").jsonPrimitive.long }) {
                    return status(422)
                }
                val described = files.mapIndexed { index, file ->
                    val id = UUID.randomUUID().toString()
                    conversation.attachments[id] = file.getValue("data").jsonPrimitive.content
                    buildJsonObject {
                        put("id", id)
                        listOf("fileName", "mimeType", "kind").forEach { put(it, file.getValue(it).jsonPrimitive.content) }
                        put("sizeBytes", decoded[index].size)
                    }
                }
                val message = JsonObject(message("visitor", text) + ("attachments" to JsonArray(described)))
                conversation.sent[key] = message
                conversation.messages += message
                val words = text.split(Regex("\\s+")).filter(String::isNotBlank)
                conversation.messages += message(
                    "agent",
                    "Got your message of ${words.size} words, starting with \"${words.firstOrNull().orEmpty()}\"" +
                        (if (files.isEmpty()) "." else ", and ${files.size} attachment(s) of ${decoded.sumOf { it.size }} bytes."),
                )
                json(buildJsonObject { put("message", message) })
            }
            request.method == "GET" && request.path.orEmpty().startsWith("/v1/attachments/") ->
                conversation.attachments[request.path!!.removePrefix("/v1/attachments/")]
                    ?.let { json(buildJsonObject { put("data", it) }) } ?: status(404)
            else -> status(404)
        }
    }

    private fun message(author: String, text: String) = buildJsonObject {
        put("id", UUID.randomUUID().toString())
        put("author", author)
        put("text", text)
        put("createdAt", Instant.now().toString())
    }

    private fun json(value: JsonObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(value.toString())

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    override fun close() = server.shutdown()
}
