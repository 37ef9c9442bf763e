/*
 * Draws one help workflow row of a lazy list, chosen by index from a list fixed at construction.
 * The constructor captures the workflows, controller, content snapshot, copy, host-action state
 * and theme values once, and invoke runs per item position. A row counts as started only when its
 * workflow id equals activeWorkflowId, while the same activeWorkflowStepId goes to every row.
 */
package com.lanlatra.sdk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.lanlatra.sdk.WidgetContentSnapshot
import com.lanlatra.sdk.WidgetCopy
import com.lanlatra.sdk.WidgetSpacing
import com.lanlatra.sdk.WidgetWorkflow

internal class LanlaTraWidgetHelpItemContent(
    private val items: List<WidgetWorkflow>,
    private val activeWorkflowId: String?,
    private val controller: LanlaTraWidgetController,
    private val snapshot: WidgetContentSnapshot,
    private val activeWorkflowStepId: String?,
    private val copy: WidgetCopy,
    private val messagesAvailable: Boolean,
    private val hostActionIds: Set<String>,
    private val hostActionState: LanlaTraWidgetHostActionUiState,
    private val muted: Color,
    private val raised: Color,
    private val accent: Color,
    private val spacing: WidgetSpacing,
    private val radius: Dp,
) {

    /**
     * The scope parameter is unused, and index must lie within items or the list lookup throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val workflow = items[index]
        // Both callbacks are remembered: onAction is keyed on the controller and this workflow,
        // onProcedureAction on the controller alone, so recomposition reuses them while those keys
        // stay equal.
        WidgetHelpWorkflow(
            snapshot = snapshot,
            workflow = workflow,
            started = activeWorkflowId == workflow.id,
            activeStepId = activeWorkflowStepId,
            copy = copy,
            messagesAvailable = messagesAvailable,
            hostActionIds = hostActionIds,
            hostActionState = hostActionState,
            muted = muted,
            raised = raised,
            accent = accent,
            spacing = spacing,
            radius = radius,
            onAction = remember(controller, workflow) { { controller.workflowAction(workflow) } },
            onProcedureAction = remember(controller) { controller::performProcedureAction },
        )
    }
}
