/*
 * Turns a list index into that item's content type through contentType.
 */
package com.lanlatra.sdk.ui

class ItemContentTypeLookupAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
