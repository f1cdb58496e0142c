/*
 * Holds a sales summary for a time range; the derived figures are recomputed from the stored
 * totals on every access.
 */
package com.zennero.app.data

import com.zennero.app.model.OrderRecord

data class SalesReport(
    val fromMillis: Long,
    val toMillisExclusive: Long,
    val paidOrders: List<OrderRecord>,
    val pendingCount: Int,
    val pendingAmount: Double,
    val grossSales: Double,
    val taxCollected: Double,
    val cashSales: Double,
    val cardSales: Double,
    val onlineSales: Double,
    val dueSales: Double,
    val itemSales: List<ItemSale>,
    val undatedOrders: Int
) {
    val orderCount: Int get() = paidOrders.size
    /**
     * Zero paid orders gives 0.0 instead of dividing by zero; 250.0 over 4 orders gives 62.5.
     */
    val averageTicket: Double get() = if (orderCount == 0) 0.0 else grossSales / orderCount
    val netSales: Double get() = grossSales - taxCollected
    /**
     * Percent of gross, so 30.0 of 120.0 gives 25.0; zero or negative gross gives 0.0.
     */
    fun share(amount: Double): Double = if (grossSales <= 0.0) 0.0 else amount * 100.0 / grossSales
}
