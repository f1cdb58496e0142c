/*
 * Maps any item to null, giving grid items no content type.
 */
package com.zennero.app.ui.screens

/** Default content type for lazy grid `items`: no content type. */
class DefaultItemKey : (Any?) -> Nothing?  {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
