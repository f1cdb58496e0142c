package com.zennero.app.ui.screens

// Default content type for grid items: always null.
private object NullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
