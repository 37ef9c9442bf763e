package com.lanlatra.sdk

import java.io.InputStream

/** A local file picked for sending: its size is fixed when picked, its bytes read on each [openInput]. */
public data class LanlaTraAttachmentSource(
    public val fileUri: String,
    public val mimeType: String,
    public val fileSizeBytes: Long,
    public val openInput: () -> InputStream,
)

/** An attachment of an outgoing message; [openStream] may be called again for a retry. */
public data class LanlaTraAttachment(
    public val clientId: String,
    public val fileName: String,
    public val mimeType: String,
    public val sizeBytes: Long,
    public val kind: String,
    public val sourceUri: String?,
    public val openStream: () -> InputStream,
)
