package com.zennero.app.ui.screens

class ItemsSoldIndexedContentType(
    private val items: List<ItemsSold>
) : (Int) -> Any? {
    // Every item shares the default (null) content type.
    override fun invoke(index: Int): Any? {
        // The result is discarded, so an out-of-range index still throws.
        items[index]
        return null
    }
}
