/*
 * Content-type function that returns null for every index after reading items[index].
 */
package com.zennero.app.ui.screens

private class ItemsSoldNoContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
