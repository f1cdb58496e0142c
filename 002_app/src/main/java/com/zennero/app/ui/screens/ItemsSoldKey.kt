/*
 * Builds index-based keys from a key function that takes both the index and the item.
 */
package com.zennero.app.ui.screens

private class ItemsSoldKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
