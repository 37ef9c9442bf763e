/*
 * Key function that returns null for whatever item it receives.
 */
package com.lanlatra.sdk.ui

private object LanlaTraWidgetNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
