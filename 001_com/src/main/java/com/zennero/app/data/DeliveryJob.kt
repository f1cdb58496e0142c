/*
 * Holds one delivery linked to a delivery man through manId, with customer contact, location,
 * amount, creation and delivery times, and delivered and paid flags.
 */
package com.zennero.app.data

data class DeliveryJob(
    val id: String,
    val manId: String,
    val customerName: String,
    val customerPhone: String,
    val location: String,
    val amount: Double,
    val createdAt: Long,
    val delivered: Boolean = false,
    val deliveredAt: Long = 0,
    val paid: Boolean = false,
    val orderRef: String = "",
    val note: String = ""
) {
    // True for ids with the "m_" or "o_" prefix
    val isManual get() = id.startsWith("m_") || id.startsWith("o_")
}
