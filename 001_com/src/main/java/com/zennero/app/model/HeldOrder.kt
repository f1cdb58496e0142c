/*
 * Immutable value bundling one order's items, table, timestamp, subtotal and grand total together.
 */
package com.zennero.app.model

data class HeldOrder(
    val id: String,
    val tableNumber: Int,
    val tableName: String,
    val items: List<OrderItem>,
    val timestamp: String,
    val subtotal: Double,
    val grandTotal: Double
)
