package com.zennero.app.ui.screens

// Maps an index to the key of the item at that index.
private class KeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * index must be a valid position in items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
