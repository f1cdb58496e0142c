/*
 * Turns a per-category key function into an index-based one through items[index].
 */
package com.zennero.app.ui.screens

import com.zennero.app.model.Category

class InventoryItemKey(
    private val key: (Category) -> Any,
    private val items: List<Category>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
