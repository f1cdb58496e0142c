/*
 * Groups orders by branch, and paid orders by branch and waiter, sums their amounts through
 * SalesReportCalculator, and sorts each result by gross, highest first. A group's name is the
 * first non-blank branchName in it, else its branch id, else mainName when the id is blank.
 */
package com.zennero.app.data

import com.zennero.app.model.OrderRecord

/**
 * Offline aggregation of [OrderRecord]s into per-branch and per-waiter sales.
 * Only paid orders count toward gross and the per-payment-group totals.
 */
object BranchReports {

    /**
     * pendingOrders counts every unpaid order in the branch; for example, 5 orders with 3 paid
     * give paidOrders 3 and pendingOrders 2.
     */
    fun byBranch(orders: List<OrderRecord>, mainName: String): List<BranchSales> =
        orders.groupBy { it.branchId }.map { (branchId, list) ->
            val paid = list.filter { it.isPaid }
            BranchSales(
                branchId = branchId,
                branchName = list.firstOrNull { it.branchName.isNotBlank() }?.branchName
                    ?: branchId.ifBlank { mainName },
                paidOrders = paid.size,
                pendingOrders = list.size - paid.size,
                gross = paid.sumOf { SalesReportCalculator.amountOf(it) },
                cash = sumByGroup(paid, SalesReportCalculator.PaymentGroup.CASH),
                card = sumByGroup(paid, SalesReportCalculator.PaymentGroup.CARD),
                online = sumByGroup(paid, SalesReportCalculator.PaymentGroup.ONLINE),
            )
        }.sortedByDescending { it.gross }

    /**
     * Unpaid orders are dropped before grouping, so a waiter with no paid order is left out, and
     * blank servedBy values share one em-dash entry per branch.
     */
    fun byStaff(
        orders: List<OrderRecord>,
        mainName: String,
    ): List<StaffSales> =
        orders.filter { it.isPaid }
            .groupBy { it.branchId to it.servedBy.ifBlank { "\u2014" } }
            .map { (key, list) ->
                StaffSales(
                    branchName = list.firstOrNull { it.branchName.isNotBlank() }?.branchName
                        ?: key.first.ifBlank { mainName },
                    staff = key.second,
                    orders = list.size,
                    gross = list.sumOf { SalesReportCalculator.amountOf(it) },
                )
            }.sortedByDescending { it.gross }

    /**
     * Adds each paid order's amount in the given payment group, as reported by amountIn.
     */
    private fun sumByGroup(paid: List<OrderRecord>, group: SalesReportCalculator.PaymentGroup): Double =
        paid.sumOf { SalesReportCalculator.amountIn(it, group) }
}
