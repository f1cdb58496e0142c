/*
 * One requested item line; TableRequest.total sums price times quantity over these.
 */
package com.zennero.app.data

data class TableRequestItem(val itemId: String, val name: String, val quantity: Int, val price: Double)
