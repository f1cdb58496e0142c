/*
 * Turns a grid index into the content type of the item at that position in items.
 */
package com.zennero.app.ui.components

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
