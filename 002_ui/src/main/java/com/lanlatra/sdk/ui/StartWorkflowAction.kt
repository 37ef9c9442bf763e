/*
 * Bound to one workflow, each call starts it through the controller and passes only its id.
 */
package com.lanlatra.sdk.ui

import com.lanlatra.sdk.WidgetWorkflow

class StartWorkflowAction(
    private val controller: LanlaTraWidgetController,
    private val workflow: WidgetWorkflow,
) : Function0<Unit> {
    override fun invoke() {
        controller.startHelpWorkflow(workflow.id)
    }
}
