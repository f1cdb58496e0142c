/*
 * Holds one order line: item name, quantity and price.
 */
package com.zennero.app.data

data class OnlineOrderItem(val name: String, val quantity: Int, val price: Double)
