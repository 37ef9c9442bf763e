/*
 * Adapts an item-level content-type function into an index lookup over items.
 */
package com.lanlatra.sdk.ui

private class LanlaTraWidgetContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
