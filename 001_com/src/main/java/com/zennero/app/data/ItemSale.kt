/*
 * One sold item's name, quantity and total amount.
 */
package com.zennero.app.data

data class ItemSale(val name: String, val quantity: Int, val amount: Double)
