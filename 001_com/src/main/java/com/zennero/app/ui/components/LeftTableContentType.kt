/*
 * Maps an index to contentType applied to the item at items[index].
 */
package com.zennero.app.ui.components

class LeftTableContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
