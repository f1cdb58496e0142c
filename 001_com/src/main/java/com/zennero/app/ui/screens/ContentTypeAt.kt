package com.zennero.app.ui.screens

// Maps an index to the content type of the item at that index.
private class ContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * index must lie within items, and the returned type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
