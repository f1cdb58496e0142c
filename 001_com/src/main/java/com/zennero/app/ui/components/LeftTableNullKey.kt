/*
 * Key function returning null for any item, whatever its value.
 */
package com.zennero.app.ui.components

object LeftTableNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
