package com.lanlatra.sdk.ui

/**
 * Forwards the attachment string it receives to the controller as is.
 */
class RemovePendingAttachmentAction(private val controller: LanlaTraWidgetController) : Function1<String, Unit> {

    override fun invoke(attachment: String) {
        controller.removePendingAttachment(attachment)
    }
}
