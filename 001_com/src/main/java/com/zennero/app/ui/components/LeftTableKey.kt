/*
 * Maps an index to the key of items[index] via key.
 */
package com.zennero.app.ui.components

class LeftTableKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
