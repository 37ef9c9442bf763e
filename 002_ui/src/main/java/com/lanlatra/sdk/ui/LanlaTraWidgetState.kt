package com.lanlatra.sdk.ui

import com.lanlatra.sdk.LanlaTraAttachment
import com.lanlatra.sdk.LanlaTraException

/** The widget's screens. */
enum class LanlaTraWidgetScreen { HOME, MESSAGES, HELP }

enum class WidgetSendKind { MESSAGE, RETRY }

/** A send that the service has not acknowledged yet; [startedAt] is an ISO instant. */
data class PendingWidgetSend(
    val kind: WidgetSendKind,
    val text: String,
    val idempotencyKey: String,
    val startedAt: String,
)

/** What is kept of an attachment waiting to be sent; [sourceUri] names its durable snapshot. */
data class PendingWidgetAttachment(
    val clientId: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val kind: String,
    val sourceUri: String?,
)

/** What the widget keeps across restarts for one account scope. */
data class LanlaTraWidgetPersistedState(
    val draft: String,
    val pendingSend: PendingWidgetSend?,
    val pendingAttachments: List<PendingWidgetAttachment>,
)

/** Where a host-handled workflow action stands: the one running, and the one that failed. */
data class LanlaTraWidgetHostActionUiState(
    val runningActionId: String? = null,
    val failedActionId: String? = null,
)

interface LanlaTraWidgetStatePersistence {
    /** The storage failure, once one happened; it stays for the life of the persistence. */
    val error: LanlaTraException?

    fun load(): LanlaTraWidgetPersistedState?

    fun save(value: LanlaTraWidgetPersistedState)

    fun clear()
}

interface LanlaTraWidgetAttachmentPersistence {
    suspend fun persistAttachments(value: List<LanlaTraAttachment>): List<LanlaTraAttachment>

    fun removeAttachment(clientId: String)

    fun restoreAttachments(value: List<PendingWidgetAttachment>): List<LanlaTraAttachment>
}
