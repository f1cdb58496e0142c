/*
 * Builds each grid key from both the index and the ItemsSold at it.
 */
package com.zennero.app.ui.screens

class ItemsSoldIndexedKey(
    private val key: (Int, ItemsSold) -> Any,
    private val items: List<ItemsSold>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
