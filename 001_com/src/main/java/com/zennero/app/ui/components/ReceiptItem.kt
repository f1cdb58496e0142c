/*
 * One receipt line: item name, quantity and unit price.
 */
package com.zennero.app.ui.components

data class ReceiptItem(val name: String, val qty: Int, val price: Double)
