/*
 * A stored order line whose total is quantity times unit price.
 */
package com.zennero.app.model

data class OrderItemRecord(
    val name: String,
    val quantity: Int,
    val unitPrice: Double,
    val notes: String = ""
) {
    val totalPrice: Double get() = quantity * unitPrice
}
