/*
 * Callback that takes a chosen workflow option and passes it unchanged to the controller's
 * help-workflow selection.
 */
package com.lanlatra.sdk.ui

import com.lanlatra.sdk.WidgetWorkflowOption

class SelectWorkflowOptionAction(private val controller: LanlaTraWidgetController) : Function1<WidgetWorkflowOption, Unit> {

    override fun invoke(option: WidgetWorkflowOption) {
        controller.selectHelpWorkflowOption(option)
    }
}
