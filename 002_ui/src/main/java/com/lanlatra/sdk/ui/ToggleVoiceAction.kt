/*
 * Callback that asks the controller to toggle voice on each call.
 */
package com.lanlatra.sdk.ui

class ToggleVoiceAction(private val controller: LanlaTraWidgetController) : () -> Unit {
    override fun invoke() {
        controller.toggleVoice()
    }
}
