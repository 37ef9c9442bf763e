package com.lanlatra.sdk.ui

// Default item key: no key for any item.
object NullItemKey : (Any?) -> Any? {

    /**
     * Null means no custom key, so the list falls back to position.
     */
    override fun invoke(item: Any?): Any? = null
}
