package com.lanlatra.sdk.ui

// Default content type: none for any item.
object NullItemContentType : (Any?) -> Any? {

    /**
     * Null means no content type is declared for any item.
     */
    override fun invoke(item: Any?): Any? = null
}
