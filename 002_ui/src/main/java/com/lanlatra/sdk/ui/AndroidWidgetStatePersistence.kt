/*
 * Keeps the widget's draft text, an in-flight send and the pending attachment descriptors as one
 * JSON document in a keystore-protected file under noBackupFilesDir, scoped by the client's
 * account scope. Attachment contents are snapshotted separately through
 * AndroidWidgetAttachmentCache. load and save convert between LanlaTraWidgetPersistedState and
 * that JSON, and clear deletes the file and then the snapshots. Storage failures are recorded in
 * the shared unavailable field, which is exposed as error. Once it is set, save does nothing and
 * persistAttachments throws it, while load, clear, removeAttachment and restoreAttachments still
 * run.
 */
package com.lanlatra.sdk.ui

import android.content.Context
import com.lanlatra.sdk.AndroidKeystoreProtectedFile
import com.lanlatra.sdk.LanlaTraAttachment
import com.lanlatra.sdk.LanlaTraBridgeCodec
import com.lanlatra.sdk.LanlaTraClient
import com.lanlatra.sdk.LanlaTraException
import com.lanlatra.sdk.SdkErrorCode
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal class AndroidWidgetStatePersistence(
    context: Context,
    client: LanlaTraClient
) : LanlaTraWidgetStatePersistence, LanlaTraWidgetAttachmentPersistence {
    private val applicationContext = context.applicationContext
    /**
     * Read once at construction, so both file locations stay fixed for this instance's lifetime.
     */
    private val accountScope = client.currentConfiguration().accountScope
    /**
     * The state file sits beside the client's outbox file, with a name derived by stateFile.
     */
    private val file = AndroidKeystoreProtectedFile(stateFile(applicationContext.noBackupFilesDir, accountScope))
    private val attachmentCache = AndroidWidgetAttachmentCache(applicationContext.noBackupFilesDir, accountScope)
    /**
     * Holds the most recent storage failure; clear, removeAttachment and clearAttachments can
     * overwrite an earlier one.
     */
    private var unavailable: LanlaTraException? = null

    override val error: LanlaTraException? get() = unavailable

    /**
     * If the file has no content, this returns null and leaves error untouched. Any parse failure,
     * such as a missing key (JSONException) or an unknown kind (IllegalArgumentException from
     * valueOf), marks storage unavailable and also returns null.
     */
    override fun load(): LanlaTraWidgetPersistedState? = try {
        file.read()?.let { bytes ->
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            val pending = root.optJSONObject("pendingSend")?.let {
                PendingWidgetSend(WidgetSendKind.valueOf(it.getString("kind")), it.getString("text"), it.getString("idempotencyKey"), it.getString("startedAt"))
            }
            val attachments = buildList {
                root.optJSONArray("pendingAttachments")?.let { persisted ->
                    for (index in 0 until persisted.length()) {
                        val item = persisted.getJSONObject(index)
                        // A missing or blank sourceUri becomes null. This keeps the round trip
                        // with save: putting a null value removes the key, and optString then
                        // yields an empty string, which is mapped back to null.
                        add(
                            PendingWidgetAttachment(
                                clientId = item.getString("clientId"),
                                fileName = item.getString("fileName"),
                                mimeType = item.getString("mimeType"),
                                sizeBytes = item.getLong("sizeBytes"),
                                kind = item.getString("kind"),
                                sourceUri = item.optString("sourceUri").takeIf(String::isNotBlank)
                            )
                        )
                    }
                }
            }
            // A missing draft defaults to empty text.
            LanlaTraWidgetPersistedState(root.optString("draft", ""), pending, attachments)
        }
    } catch (error: Exception) {
        unavailable = error.asStorageError("LanlaTra widget draft storage is corrupt.")
        null
    }

    override fun save(value: LanlaTraWidgetPersistedState) {
        // After any recorded failure, nothing is written, so a corrupt or unreadable file is left
        // as it is.
        if (unavailable != null) return
        try {
            val root = JSONObject().put("draft", value.draft)
            value.pendingSend?.let { pending ->
                root.put("pendingSend", JSONObject().put("kind", pending.kind.name).put("text", pending.text).put("idempotencyKey", pending.idempotencyKey).put("startedAt", pending.startedAt))
            }
            // The array is always written, even when it is empty.
            root.put(
                "pendingAttachments",
                JSONArray().also { persisted ->
                    value.pendingAttachments.forEach { attachment ->
                        persisted.put(
                            JSONObject()
                                .put("clientId", attachment.clientId)
                                .put("fileName", attachment.fileName)
                                .put("mimeType", attachment.mimeType)
                                .put("sizeBytes", attachment.sizeBytes)
                                .put("kind", attachment.kind)
                                .put("sourceUri", attachment.sourceUri)
                        )
                    }
                }
            )
            // Each save rewrites the whole document.
            file.write(root.toString().toByteArray(Charsets.UTF_8))
        } catch (error: Exception) {
            unavailable = error.asStorageError("LanlaTra widget draft storage could not be saved.")
        }
    }

    override fun clear() {
        try {
            // A delete failure is recorded, but the attachment snapshots are still cleared below.
            file.delete()
        } catch (error: Throwable) {
            unavailable = error.asStorageError("LanlaTra widget draft storage could not be cleared.")
        }
        clearAttachments()
    }

    override suspend fun persistAttachments(value: List<LanlaTraAttachment>): List<LanlaTraAttachment> {
        // New snapshots are refused once storage is unavailable.
        unavailable?.let { throw it }
        val persisted = mutableListOf<LanlaTraAttachment>()
        try {
            // Snapshots are taken in order. If the third of three fails, the first two are removed
            // and the original error is rethrown. Errors during that rollback are swallowed so
            // they cannot replace it.
            value.forEach { persisted += attachmentCache.snapshot(it) }
            return persisted
        } catch (error: Exception) {
            // Roll back snapshots taken before the failure.
            persisted.forEach { attachment ->
                try { attachmentCache.remove(attachment.clientId) } catch (_: Throwable) {}
            }
            throw error
        }
    }

    override fun removeAttachment(clientId: String) {
        try {
            attachmentCache.remove(clientId)
        } catch (error: Throwable) {
            unavailable = error.asStorageError("LanlaTra attachment snapshot could not be removed.")
        }
    }

    fun clearAttachments() {
        try {
            attachmentCache.clear()
        } catch (error: Throwable) {
            unavailable = error.asStorageError("LanlaTra attachment snapshots could not be cleared.")
        }
    }

    override fun restoreAttachments(value: List<PendingWidgetAttachment>): List<LanlaTraAttachment> =
        value.mapNotNull { descriptor ->
            if (!attachmentCache.isDurable(descriptor)) {
                null
            } else {
                attachmentCache.restore(descriptor)
            }
        }

    private companion object {
        fun stateFile(root: File, accountScope: String): File {
            val outbox = LanlaTraBridgeCodec.outboxFile(root, accountScope)
            // A name such as outbox-X becomes widget-state-X in the outbox's directory.
            return File(outbox.parentFile, outbox.name.replace("outbox-", "widget-state-"))
        }
    }

    /**
     * Existing LanlaTraExceptions keep their own code. Anything else becomes OUTBOX_CORRUPT.
     */
    private fun Throwable.asStorageError(message: String): LanlaTraException =
        this as? LanlaTraException ?: LanlaTraException(SdkErrorCode.OUTBOX_CORRUPT, message)
}
