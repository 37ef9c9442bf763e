/*
 * Turns a local file or content URI string into an SDK attachment after checking its scheme and
 * size. The URI must be file or content with no query, fragment or remote host; its size comes
 * from the file length, the provider's SIZE column, or an asset descriptor. The returned source
 * opens a new stream on each openInput call, reusing the parsed URI and resolver.
 */
package com.lanlatra.sdk.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.lanlatra.sdk.LanlaTraAttachmentSource
import com.lanlatra.sdk.LanlaTraException
import com.lanlatra.sdk.SdkErrorCode
import java.io.File
import java.io.FileInputStream

/** Creates an SDK attachment from a local file or content URI. */
fun Context.lanlaTraAttachmentSource(
    fileUri: String,
    mimeType: String,
): LanlaTraAttachmentSource {
    val uri = runCatching { Uri.parse(fileUri) }.getOrNull()
        ?: throw LanlaTraException(
            SdkErrorCode.ATTACHMENT_POLICY_FAILED,
            "Attachment URI is invalid.",
        )
    val resolver = contentResolver
    if (
        uri.scheme !in setOf("file", "content") ||
        uri.query != null ||
        uri.fragment != null ||
        (uri.scheme == "file" && !uri.host.isNullOrEmpty() && uri.host != "localhost")
    ) {
        throw LanlaTraException(
            SdkErrorCode.ATTACHMENT_POLICY_FAILED,
            "Only local file and content URIs are supported.",
        )
    }
    val fileSize = if (uri.scheme == "file") {
        // File.length() returns 0 for a missing file, so a missing path fails the range check
        // below.
        requireNotNull(uri.path).let(::File).length()
    } else {
        val queried = resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return@use -1L
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) cursor.getLong(sizeIndex) else -1L
        } ?: -1L
        // A reported size of 0 or a missing SIZE column falls back to the descriptor length, which
        // may be unknown and then fails the range check.
        if (queried > 0L) queried else {
            resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        }
    }
    // Same range as validateWidgetAttachmentSize: 10,485,760 bytes passes, 10,485,761 fails.
    if (fileSize <= 0L || fileSize > MAX_WIDGET_ATTACHMENT_BYTES) {
        throw LanlaTraException(
            SdkErrorCode.ATTACHMENT_POLICY_FAILED,
            "Attachment size is outside the supported range.",
        )
    }
    return LanlaTraAttachmentSource(
        fileUri = fileUri,
        mimeType = mimeType,
        fileSizeBytes = fileSize,
        openInput = {
            if (uri.scheme == "file") {
                FileInputStream(requireNotNull(uri.path))
            } else {
                resolver.openInputStream(uri)
                    ?: throw LanlaTraException(
                        SdkErrorCode.ATTACHMENT_POLICY_FAILED,
                        "Attachment is no longer available.",
                    )
            }
        },
    )
}
