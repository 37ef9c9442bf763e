package com.lanlatra.sdk.ui

/**
 * Forwards the attachment client id it receives to the controller as is.
 */
class RemovePendingAttachmentAction(private val controller: LanlaTraWidgetController) : Function1<String, Unit> {

    override fun invoke(clientId: String) {
        controller.removePendingAttachment(clientId)
    }
}
