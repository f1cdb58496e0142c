/*
 * Snapshot of a set-aside bill: its items, car-delivery fields, discounts, customer and time
 * parked.
 */
package com.zennero.app.model

data class ParkedBill(
    val id: String,
    val items: List<OrderItem>,
    val editingOrderId: String?,
    val isCarDelivery: Boolean,
    val carNumber: String,
    val carMobile: String,
    val discountAmount: Double,
    val discountPercentage: Double,
    val customerId: String?,
    val parkedAt: Long
) {
    /**
     * Recomputed on every read from the items' totalPrice; the discount fields are not applied
     * here.
     */
    val total: Double get() = items.sumOf { it.totalPrice }
}
