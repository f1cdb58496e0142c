/*
 * Key function that ignores its item and always returns null.
 */
package com.zennero.app.ui.screens

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
