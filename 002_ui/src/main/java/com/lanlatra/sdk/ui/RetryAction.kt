/*
 * Callback that calls controller.retry() each time it is invoked.
 */
package com.lanlatra.sdk.ui

class RetryAction(private val controller: LanlaTraWidgetController) : () -> Unit {
    override fun invoke() {
        controller.retry()
    }
}
