/*
 * Adapts the controller into a no-argument callback that calls retry.
 */
package com.lanlatra.sdk.ui

private class LanlaTraWidgetHomeRetry(
    private val controller: LanlaTraWidgetController,
) : () -> Unit {
    override fun invoke() = controller.retry()
}
