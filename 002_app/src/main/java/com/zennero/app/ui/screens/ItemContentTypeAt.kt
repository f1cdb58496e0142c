/*
 * Gives the grid an index-based content-type lambda by handing the item at that index to
 * [contentType].
 */
package com.zennero.app.ui.screens

/** Content type for the lazy grid item at the given index, taken from the wrapped [contentType] function. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
