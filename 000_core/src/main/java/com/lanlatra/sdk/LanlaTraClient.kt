package com.lanlatra.sdk

import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/** Where the client finds its service and whose conversation it keeps. */
public data class LanlaTraConfiguration(
    public val serviceOrigin: String,
    public val integrationId: String,
    public val accountScope: String,
)

/** Durable bytes of the client's outbox. */
public interface LanlaTraDurableStateStore {
    public fun read(): ByteArray?

    public fun write(bytes: ByteArray)

    public fun delete()
}

/** Durable attachment bytes of unsent messages, by client id. */
public interface LanlaTraAttachmentStore {
    public fun read(clientId: String): ByteArray?

    public fun write(clientId: String, bytes: ByteArray)

    public fun delete(clientId: String)
}

public class AndroidKeystoreJsonStore(file: File) : LanlaTraDurableStateStore {
    private val protectedFile = AndroidKeystoreProtectedFile(file)

    override fun read(): ByteArray? = protectedFile.read()

    override fun write(bytes: ByteArray): Unit = protectedFile.write(bytes)

    override fun delete(): Unit = protectedFile.delete()
}

public class AndroidKeystoreAttachmentStore(private val root: File) : LanlaTraAttachmentStore {
    private fun file(clientId: String) =
        AndroidKeystoreProtectedFile(
            File(root, "lanlatra-outbox-attachments/${LanlaTraBridgeCodec.digest(clientId)}.bin"),
            "lanlatra-outbox-attachments",
        )

    override fun read(clientId: String): ByteArray? = file(clientId).read()

    override fun write(clientId: String, bytes: ByteArray): Unit = file(clientId).write(bytes)

    override fun delete(clientId: String): Unit = file(clientId).delete()
}

public object LanlaTraBridgeCodec {
    /** One outbox file per account scope, named by the scope's digest so the raw scope is never in the path. */
    public fun outboxFile(root: File, accountScope: String): File = File(root, "lanlatra/outbox-${digest(accountScope)}.bin")

    internal fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}

/** What the widget shows before any message: how it looks, its texts and its help content. */
public data class LanlaTraWidgetBootstrap(
    public val experience: WidgetExperience,
    public val copy: WidgetCopy,
    public val content: WidgetContentSnapshot,
)

/** The widget's way to the service: a session for the configured account scope, then its conversation. */
public class LanlaTraClient(
    private val configuration: LanlaTraConfiguration,
    private val transport: LanlaTraTransport,
    private val stateStore: LanlaTraDurableStateStore,
    private val attachmentStore: LanlaTraAttachmentStore,
) {
    @Volatile private var session: LanlaTraSession? = null

    public fun currentConfiguration(): LanlaTraConfiguration = configuration

    /** The session, started once. */
    public suspend fun session(): LanlaTraSession = session ?: call("POST", "/v1/sessions", buildJsonObject {
        put("integrationId", configuration.integrationId)
        put("accountScope", configuration.accountScope)
    }, authorized = false).let { LanlaTraSession(it.text("sessionId"), it.text("sessionToken")) }.also { session = it }

    public suspend fun widget(): LanlaTraWidgetBootstrap = call("GET", "/v1/widget").let { root ->
        val experience = root.getValue("experience").jsonObject
        val appearance = experience.getValue("appearance").jsonObject
        fun colors(value: JsonObject) = WidgetColors(
            value.text("surface"),
            value.text("raised"),
            value.text("text"),
            value.text("muted"),
            value.text("accent"),
        )
        val spacing = experience.getValue("spacing").jsonObject
        val copy = root.getValue("copy").jsonObject
        val content = root.getValue("content").jsonObject
        LanlaTraWidgetBootstrap(
            WidgetExperience(
                experience.text("title"),
                WidgetAppearance(
                    appearance.text("mode"),
                    colors(appearance.getValue("light").jsonObject),
                    colors(appearance.getValue("dark").jsonObject),
                ),
                experience.getValue("requiresForcedReducedMotion").jsonPrimitive.boolean,
                experience.getValue("radius").jsonPrimitive.int,
                WidgetSpacing(
                    spacing.getValue("xs").jsonPrimitive.int,
                    spacing.getValue("sm").jsonPrimitive.int,
                    spacing.getValue("md").jsonPrimitive.int,
                ),
                experience.text("locale"),
            ),
            WidgetCopy(
                copy.text("send"),
                copy.text("dateCalendarTitle"),
                copy.getValue("strings").jsonObject.mapValues { it.value.jsonPrimitive.content },
            ),
            WidgetContentSnapshot(
                content.getValue("faqs").jsonArray.map { it.jsonObject }.map { faq ->
                    WidgetFaqItem(
                        faq.text("id"),
                        faq.text("question"),
                        faq.text("answer"),
                        faq["action"]?.jsonPrimitive?.content,
                        faq["workflowId"]?.jsonPrimitive?.content,
                        faq["prefill"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content },
                    )
                },
                content.getValue("workflows").jsonArray.map { it.jsonObject }.map { workflow ->
                    WidgetWorkflow(
                        workflow.text("id"),
                        workflow.text("title"),
                        workflow.getValue("options").jsonArray.map {
                            WidgetWorkflowOption(it.jsonObject.text("id"), it.jsonObject.text("label"))
                        },
                    )
                },
            ),
        )
    }

    public suspend fun messages(): List<ConversationMessage> =
        call("GET", "/v1/messages").getValue("messages").jsonArray.map { message(it.jsonObject) }

    /**
     * Sends [text] with [attachments]. The send waits in the outbox (its attachment bytes in the
     * attachment store) until the service acknowledges it; sending again under the same
     * [idempotencyKey] sends what the outbox holds, and the service answers the message it made before.
     */
    public suspend fun sendMessage(
        text: String,
        idempotencyKey: String,
        attachments: List<LanlaTraAttachment> = emptyList(),
    ): ConversationMessage {
        val entry = withContext(Dispatchers.IO) {
            outboxEntry(idempotencyKey) ?: buildJsonObject {
                put("idempotencyKey", idempotencyKey)
                put("text", text)
                put("attachments", JsonArray(attachments.map { attachment ->
                    attachmentStore.write(attachment.clientId, readExactly(attachment))
                    buildJsonObject {
                        put("clientId", attachment.clientId)
                        put("fileName", attachment.fileName)
                        put("mimeType", attachment.mimeType)
                        put("sizeBytes", attachment.sizeBytes)
                        put("kind", attachment.kind)
                    }
                }))
            }.also { writeOutbox(outbox() + it) }
        }
        val stored = entry.getValue("attachments").jsonArray.map { it.jsonObject }
        val body = buildJsonObject {
            put("text", entry.text("text"))
            put("attachments", JsonArray(stored.map { descriptor ->
                val bytes = attachmentStore.read(descriptor.text("clientId"))
                    ?: throw LanlaTraException(SdkErrorCode.OUTBOX_CORRUPT, "An attachment of an unsent message is missing.")
                JsonObject(descriptor + ("data" to JsonPrimitive(Base64.getEncoder().encodeToString(bytes))))
            }))
        }
        val message = message(call("POST", "/v1/messages", body, mapOf("Idempotency-Key" to idempotencyKey)).getValue("message").jsonObject)
        withContext(Dispatchers.IO) {
            writeOutbox(outbox().filterNot { it.text("idempotencyKey") == idempotencyKey })
            stored.forEach { attachmentStore.delete(it.text("clientId")) }
        }
        return message
    }

    /** The client ids of the attachments that the send under [idempotencyKey] holds in the outbox; null when it holds no send. */
    public suspend fun outboxAttachmentIds(idempotencyKey: String): List<String>? = withContext(Dispatchers.IO) {
        outboxEntry(idempotencyKey)?.getValue("attachments")?.jsonArray?.map { it.jsonObject.text("clientId") }
    }

    /** The bytes of a message's attachment, from the service. */
    public suspend fun downloadAttachment(attachment: LanlaTraAttachment): ByteArray {
        val data = call("GET", "/v1/attachments/${attachment.clientId}").text("data")
        val bytes = Base64.getDecoder().decode(data)
        if (bytes.size.toLong() != attachment.sizeBytes) {
            throw LanlaTraException(SdkErrorCode.ATTACHMENT_POLICY_FAILED, "The attachment's size does not match its description.")
        }
        return bytes
    }

    private fun outbox(): List<JsonObject> = try {
        stateStore.read()?.let { Json.parseToJsonElement(String(it, Charsets.UTF_8)).jsonArray.map { entry -> entry.jsonObject } }.orEmpty()
    } catch (_: Exception) {
        throw LanlaTraException(SdkErrorCode.OUTBOX_CORRUPT, "The outbox cannot be read.")
    }

    private fun outboxEntry(idempotencyKey: String): JsonObject? = outbox().firstOrNull { it.text("idempotencyKey") == idempotencyKey }

    private fun writeOutbox(entries: List<JsonObject>) {
        if (entries.isEmpty()) stateStore.delete() else stateStore.write(JsonArray(entries).toString().toByteArray(Charsets.UTF_8))
    }

    /** The attachment's bytes, which must be exactly as many as it declares. */
    private fun readExactly(attachment: LanlaTraAttachment): ByteArray {
        val bytes = attachment.openStream().use { it.readNBytes(attachment.sizeBytes.toInt() + 1) }
        if (bytes.size.toLong() != attachment.sizeBytes) {
            throw LanlaTraException(SdkErrorCode.ATTACHMENT_POLICY_FAILED, "Attachment changed since it was picked.")
        }
        return bytes
    }

    /** Starts a help workflow; its options come into the conversation. */
    public suspend fun startWorkflow(workflowId: String, prefill: Map<String, String>?) {
        call(
            "POST",
            "/v1/workflows/$workflowId/start",
            buildJsonObject { put("prefill", JsonObject(prefill.orEmpty().mapValues { JsonPrimitive(it.value) })) },
        )
    }

    public suspend fun selectWorkflowOption(workflowId: String, optionId: String) {
        call("POST", "/v1/workflows/$workflowId/options", buildJsonObject { put("optionId", optionId) })
    }

    public suspend fun submitForm(formId: String, values: Map<String, JsonElement>) {
        call("POST", "/v1/forms/$formId/submit", buildJsonObject { put("values", JsonObject(values)) })
    }

    public suspend fun performProcedureAction(request: LanlaTraProcedureActionRequest) {
        call("POST", "/v1/procedures/actions", buildJsonObject {
            put("type", request.type)
            put("value", request.value)
            put("procedureId", request.procedureId)
            put("runId", request.runId)
            put("expectedRunVersion", request.expectedRunVersion)
            put("stepId", request.stepId)
            put("parameterId", request.parameterId)
            put("timezone", request.timezone)
            put("locale", request.locale)
        })
    }

    private fun message(value: JsonObject) = ConversationMessage(
        value.text("id"),
        value.text("author"),
        value.text("text"),
        value.text("createdAt"),
        value["attachments"]?.jsonArray?.map { it.jsonObject }?.map { attachment ->
            LanlaTraAttachment(
                attachment.text("id"), attachment.text("fileName"), attachment.text("mimeType"),
                attachment.getValue("sizeBytes").jsonPrimitive.long, attachment.text("kind"), null,
            ) { throw LanlaTraException(SdkErrorCode.ATTACHMENT_POLICY_FAILED, "Download the attachment first.") }
        }.orEmpty(),
        form = value["form"]?.jsonObject?.let { form ->
            LanlaTraConversationForm(
                form.text("id"), form.text("name"), form.text("status"), form.text("submitLabel"),
                form.getValue("fields").jsonArray.map { it.jsonObject }.map { field ->
                    LanlaTraConversationFormField(
                        field.text("id"), field.text("name"), field.text("type"),
                        field.flag("required"), field.strings("options"), field.flag("hidden"), field["value"],
                    )
                },
            )
        },
        procedure = value["procedure"]?.jsonObject?.let(::procedure),
        commerceResult = value["commerceResult"]?.jsonObject,
        workflowId = value["workflow"]?.jsonObject?.text("workflowId"),
        workflowOptions = value["workflow"]?.jsonObject?.getValue("options")?.jsonArray.orEmpty()
            .map { WidgetWorkflowOption(it.jsonObject.text("id"), it.jsonObject.text("label")) },
    )

    private fun procedure(card: JsonObject): LanlaTraProcedureAction {
        fun optional(name: String) = card[name]?.jsonPrimitive?.contentOrNull
        fun pairs(name: String) = card[name]?.jsonArray.orEmpty().map { it.jsonObject.text("label") to it.jsonObject.text("value") }
        return LanlaTraProcedureAction(
            id = card.text("id"),
            title = card.text("title"),
            procedureId = card.text("procedureId"),
            runId = optional("runId"),
            runUpdatedAt = optional("runUpdatedAt"),
            stepId = optional("stepId"),
            parameterId = optional("parameterId"),
            parameterType = optional("parameterType"),
            phase = card.text("phase"),
            prompt = optional("prompt"),
            timeZone = optional("timeZone"),
            choices = pairs("choices").map { LanlaTraProcedureChoice(it.first, it.second) },
            confirmationDetails = pairs("confirmationDetails").map { LanlaTraProcedureDetail(it.first, it.second) },
            calendarMode = card.flag("calendarMode"),
            calendarAvailabilityLoaded = card.flag("calendarAvailabilityLoaded"),
            dateAvailabilityMonth = optional("dateAvailabilityMonth"),
            availableDates = card.strings("availableDates").toSet(),
            earliestDate = LitopisDateValue.parse(optional("earliestDate")),
            hostedCheckoutUrl = optional("hostedCheckoutUrl"),
            backStepId = optional("backStepId"),
            buttonLabel = optional("buttonLabel"),
            submitLabel = optional("submitLabel"),
            confirmLabel = optional("confirmLabel"),
            declineLabel = optional("declineLabel"),
        )
    }

    private fun JsonObject.flag(name: String) = this[name]?.jsonPrimitive?.booleanOrNull == true

    private fun JsonObject.strings(name: String) = this[name]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }

    private fun JsonObject.text(name: String) = getValue(name).jsonPrimitive.content

    private suspend fun call(
        method: String,
        path: String,
        body: JsonObject? = null,
        headers: Map<String, String> = emptyMap(),
        authorized: Boolean = true,
    ): JsonObject {
        val authorization = if (authorized) mapOf("Authorization" to "Bearer ${session().sessionToken}") else emptyMap()
        val response = withContext(Dispatchers.IO) { transport.request(method, path, headers + authorization, body?.toString()) }
        when (response.status) {
            in 200..299 -> Unit
            401, 403 -> { session = null; throw LanlaTraException(SdkErrorCode.SESSION_EXPIRED, "The session is no longer valid.") }
            else -> throw LanlaTraException(SdkErrorCode.NETWORK, "The service answered ${response.status}.")
        }
        return runCatching { Json.parseToJsonElement(response.body).jsonObject }.getOrElse {
            throw LanlaTraException(SdkErrorCode.INVALID_RESPONSE, "The service's answer is not readable.")
        }
    }
}
