package com.zennero.app.ui.components

/** Resolves the key of the item at a grid index. */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * The index must lie within items, otherwise List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
