/*
 * Content-type function that gives every lazy item the same null type.
 */
package com.zennero.app.ui.screens

private class InventoryNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
