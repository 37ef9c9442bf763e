/*
 * A thin handle that exposes the dialog's open state and a close that ignores an already dismissed
 * dialog.
 */
package com.lanlatra.sdk.ui

class LanlaTraWidgetDialogHandle(
    private val dialog: LanlaTraWidgetDialog,
    internal val controller: LanlaTraWidgetController,
) {
    fun isOpen(): Boolean = dialog.isShowing

    fun close() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
