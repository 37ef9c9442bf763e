/*
 * Handles a click on an FAQ entry. It starts the entry's workflow with its prefill when the action
 * is "start-workflow" and a workflowId exists, and otherwise opens the messages screen.
 */
package com.lanlatra.sdk.ui

import com.lanlatra.sdk.WidgetFaqItem

class HelpFaqAction(
    private val faq: WidgetFaqItem,
    private val controller: LanlaTraWidgetController,
) : Function0<Unit> {
    override fun invoke() {
        val workflowId = faq.workflowId
        if (faq.action == "start-workflow" && workflowId != null) {
            controller.startHelpWorkflow(workflowId, faq.prefill)
        } else {
            controller.setView(LanlaTraWidgetScreen.MESSAGES)
        }
    }
}
