/*
 * Callback that tells the controller to send the current draft.
 */
package com.lanlatra.sdk.ui

class SendDraftAction(private val controller: LanlaTraWidgetController) : () -> Unit {
    override fun invoke() {
        controller.sendDraft()
    }
}
