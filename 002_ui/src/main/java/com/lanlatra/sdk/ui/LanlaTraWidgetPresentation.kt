package com.lanlatra.sdk.ui

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.platform.ComposeView
import com.lanlatra.sdk.WidgetExperience

/**
 * Shows the widget of [controller] in a dialog over [activity], in the window colour of
 * [experience]. The activity's lifecycle reaches the controller until the dialog is dismissed;
 * destroying the activity dismisses the dialog and destroys the controller.
 */
fun presentLanlaTraWidget(
    activity: Activity,
    controller: LanlaTraWidgetController,
    experience: WidgetExperience,
): LanlaTraWidgetDialogHandle {
    val dialog = LanlaTraWidgetDialog(activity, R.style.LanlaTraWidgetDialog, activity, experience)
    val handle = LanlaTraWidgetDialogHandle(dialog, controller)
    val bridge = LanlaTraWidgetActivityLifecycleBridge(activity.application, activity, controller, dialog)
    dialog.window?.setBackgroundDrawable(ColorDrawable(experience.resolvedWindowSurfaceColor(activity)))
    dialog.setContentView(ComposeView(dialog.context).apply { setContent { LanlaTraWidget(controller, onClose = handle::close) } })
    dialog.setOnDismissListener {
        bridge.dispose()
        controller.onHidden()
    }
    controller.attach()
    bridge.register()
    dialog.show()
    controller.onVisible()
    controller.onForeground()
    return handle
}
