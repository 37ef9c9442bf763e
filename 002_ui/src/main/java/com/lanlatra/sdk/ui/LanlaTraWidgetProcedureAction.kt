/*
 * Wraps the controller as a callback that forwards each procedure action request straight to
 * performProcedureAction.
 */
package com.lanlatra.sdk.ui

import com.lanlatra.sdk.LanlaTraProcedureActionRequest

private class LanlaTraWidgetProcedureAction(
    private val controller: LanlaTraWidgetController,
) : (LanlaTraProcedureActionRequest) -> Unit {
    override fun invoke(request: LanlaTraProcedureActionRequest) =
        controller.performProcedureAction(request)
}
