/*
 * Passes each new draft text straight to the controller's updateDraft.
 */
package com.lanlatra.sdk.ui

class UpdateDraftAction(private val controller: LanlaTraWidgetController) : Function1<String, Unit> {

    override fun invoke(draft: String) {
        controller.updateDraft(draft)
    }
}
