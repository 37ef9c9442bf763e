package com.lanlatra.sdk.ui

import com.lanlatra.sdk.LanlaTraException
import com.lanlatra.sdk.SdkErrorCode
import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Largest attachment size accepted by the widget. */
const val MAX_WIDGET_ATTACHMENT_BYTES: Long = 10L * 1024L * 1024L

/**
 * 8 KiB per read call.
 */
private const val WIDGET_ATTACHMENT_COPY_BUFFER_BYTES = 8192

internal fun validateWidgetAttachmentSize(
    sizeBytes: Long,
) {
    // Zero-byte files are rejected; the 10 MiB limit (10,485,760 bytes) itself is allowed.
    if (sizeBytes <= 0L || sizeBytes > MAX_WIDGET_ATTACHMENT_BYTES) {
        throw LanlaTraException(
            SdkErrorCode.ATTACHMENT_POLICY_FAILED,
            "Attachment size is outside the supported range.",
        )
    }
}

/**
 * Reads one selected document into memory for retry while preventing unbounded memory use.
 * The final stream length must exactly match the declared size so a document cannot
 * be silently substituted or grow between selection and reading.
 */
internal fun readWidgetAttachmentSnapshot(
    input: InputStream,
    expectedSize: Long,
): ByteArray {
    validateWidgetAttachmentSize(sizeBytes = expectedSize)
    // toInt cannot overflow after validation, and presizing avoids regrowing the array.
    val output = ByteArrayOutputStream(expectedSize.toInt())
    val buffer = ByteArray(WIDGET_ATTACHMENT_COPY_BUFFER_BYTES)
    var total = 0L

    while (true) {
        val count = input.read(buffer)
        if (count < 0) break
        total += count
        // Checked before writing, so the buffer never holds more than expectedSize bytes.
        if (total > MAX_WIDGET_ATTACHMENT_BYTES || total > expectedSize) {
            throw LanlaTraException(
                SdkErrorCode.ATTACHMENT_POLICY_FAILED,
                "Attachment exceeds the supported size.",
            )
        }
        output.write(buffer, 0, count)
    }

    // A stream that ends early fails here, just as a longer one fails inside the loop.
    if (total != expectedSize) {
        throw LanlaTraException(
            SdkErrorCode.ATTACHMENT_POLICY_FAILED,
            "Attachment changed while it was being stored for retry.",
        )
    }

    return output.toByteArray()
}
