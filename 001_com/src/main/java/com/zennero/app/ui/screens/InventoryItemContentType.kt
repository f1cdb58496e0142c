/*
 * Adapts a per-category content-type function to the grid's index-based form through items[index].
 */
package com.zennero.app.ui.screens

import com.zennero.app.model.Category

class InventoryItemContentType(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
