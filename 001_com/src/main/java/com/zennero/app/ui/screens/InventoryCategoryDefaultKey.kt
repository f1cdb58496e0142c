/*
 * Function object that ignores its argument and always returns null.
 */
package com.zennero.app.ui.screens

object InventoryCategoryDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
