/*
 * A key function that ignores its item and always returns null.
 */
package com.zennero.app.ui.components

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
