/*
 * Keeps attachment bytes on disk, separated per account, so that a pending widget send can reopen
 * the same content after a retry. snapshot reads the provider stream once, writes the bytes
 * through a protected file under a per-scope key alias, and returns a copy whose stream reads that
 * file back. restore rebuilds an attachment from a pending descriptor only when its URI has the
 * durable form and the file still exists. remove and clear delete snapshots, and all file,
 * directory and URI names are built from SHA-256 hex digests rather than raw IDs.
 */
package com.lanlatra.sdk.ui

import com.lanlatra.sdk.AndroidKeystoreProtectedFile
import com.lanlatra.sdk.LanlaTraAttachment
import com.lanlatra.sdk.LanlaTraException
import com.lanlatra.sdk.SdkErrorCode
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * Keeps retryable widget attachment bytes as keystore-protected snapshots under [root],
 * separated per account scope.
 */
public class AndroidWidgetAttachmentCache(root: File, accountScope: String) {
    private val scopeDigest = accountScope.digest()
    private val directory = File(root, "lanlatra-widget-attachments/$scopeDigest")
    /**
     * The scope digest is 64 hex characters, so the alias uses only its first 32.
     */
    private val keyAlias = "lanlatra-widget-attachments-${scopeDigest.take(32)}"

    /** Reads the selected provider stream exactly once, within the declared SDK limit. */
    public suspend fun snapshot(source: LanlaTraAttachment): LanlaTraAttachment {
        validateWidgetAttachmentSize(source.sizeBytes)
        val bytes = try {
            source.openStream().use { readWidgetAttachmentSnapshot(it, source.sizeBytes) }
        } catch (throwable: LanlaTraException) {
            throw throwable
        } catch (_: Exception) {
            throw LanlaTraException(
                SdkErrorCode.ATTACHMENT_POLICY_FAILED,
                "Attachment could not be read from the selected provider.",
            )
        }
        try {
            protectedFile(source.clientId).write(bytes)
        } catch (throwable: LanlaTraException) {
            throw throwable
        } catch (_: Exception) {
            throw LanlaTraException(
                SdkErrorCode.OUTBOX_CORRUPT,
                "Attachment could not be stored for retry.",
            )
        }
        // The returned copy no longer reads from the provider: each call to openStream reads the
        // stored snapshot again and checks its size.
        return source.copy(
            sourceUri = durableUri(source.clientId),
            openStream = { openSnapshot(source.clientId, source.sizeBytes) },
        )
    }

    public fun restore(descriptor: PendingWidgetAttachment): LanlaTraAttachment? {
        // Any other URI was not produced by snapshot for this clientId, so the descriptor cannot
        // be served from this cache.
        if (descriptor.sourceUri != durableUri(descriptor.clientId)) return null
        if (descriptor.sizeBytes <= 0) return null
        // Snapshots above 10 MiB are never restored.
        if (descriptor.sizeBytes > MAX_WIDGET_ATTACHMENT_BYTES) return null
        val file = snapshotFile(descriptor.clientId)
        // Only the file's presence is checked here, and a failed read surfaces later, when
        // openStream is called.
        if (!file.exists()) return null
        return LanlaTraAttachment(
            clientId = descriptor.clientId,
            fileName = descriptor.fileName,
            mimeType = descriptor.mimeType,
            sizeBytes = descriptor.sizeBytes,
            kind = descriptor.kind,
            sourceUri = descriptor.sourceUri,
            openStream = { openSnapshot(descriptor.clientId, descriptor.sizeBytes) },
        )
    }

    /**
     * This is the same URI test as restore, without the size or file checks.
     */
    public fun isDurable(descriptor: PendingWidgetAttachment): Boolean =
        descriptor.sourceUri == durableUri(descriptor.clientId)

    public fun remove(clientId: String) {
        protectedFile(clientId).delete()
    }

    public fun clear() {
        val files = directory.listFiles()
        // listFiles returns null when the directory is missing, which leaves nothing to delete.
        files?.forEach { file ->
            if (!file.delete() && file.exists()) {
                throw LanlaTraException(
                    SdkErrorCode.OUTBOX_CORRUPT,
                    "Attachment snapshots could not be cleared.",
                )
            }
        }
        // The directory is deleted only once it is empty.
        if (directory.exists() && directory.listFiles().isNullOrEmpty() && !directory.delete()) {
            if (directory.exists()) {
                throw LanlaTraException(
                    SdkErrorCode.OUTBOX_CORRUPT,
                    "Attachment snapshot directory could not be cleared.",
                )
            }
        }
    }

    private fun snapshotFile(clientId: String): File =
        File(directory, "${clientId.digest()}.bin")

    private fun protectedFile(clientId: String) =
        AndroidKeystoreProtectedFile(snapshotFile(clientId), keyAlias)

    private fun openSnapshot(clientId: String, expectedSize: Long): InputStream {
        val bytes = protectedFile(clientId).read() ?: throw LanlaTraException(
            SdkErrorCode.ATTACHMENT_POLICY_FAILED,
            "Attachment is no longer available for retry.",
        )
        // A snapshot whose length differs from the descriptor's sizeBytes is rejected instead of
        // being sent.
        if (bytes.size.toLong() != expectedSize) {
            throw LanlaTraException(
                SdkErrorCode.ATTACHMENT_POLICY_FAILED,
                "Attachment snapshot size does not match its descriptor.",
            )
        }
        return ByteArrayInputStream(bytes)
    }

    private fun durableUri(clientId: String): String =
        "lanlatra-protected://${clientId.digest()}"

    /**
     * Every input maps to 64 lowercase hex characters, two for each of the 32 digest bytes.
     */
    private fun String.digest(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
}
