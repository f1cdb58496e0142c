/*
 * Index-based content type that applies contentType to the item at that index in items.
 */
package com.zennero.app.ui.screens

private class InventoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
