/*
 * Adapts a per-item key function to the index-based lambda a lazy grid calls; indexes past [items]
 * throw.
 */
package com.zennero.app.ui.screens

/** Key for the lazy grid item at the given index, taken from the wrapped [key] function. */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
