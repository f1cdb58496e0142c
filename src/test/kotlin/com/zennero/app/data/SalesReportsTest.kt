/*
 * Checks that SalesReportCalculator.build folds orders into payment buckets, tax, pending bills,
 * item counts and undated orders over a time window, and that BranchReports.byStaff groups sales
 * by branch and server. Both tests share the fixtures mixed, card and due.
 */
package com.zennero.app.data

import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderRecord
import kotlin.test.Test
import kotlin.test.assertEquals

class SalesReportsTest {
    /**
     * Fills OrderRecord's positional fields with source POS. paidAt repeats createdAt only for
     * paid orders and is 0 otherwise.
     */
    private fun order(
        id: String, total: String, mode: String, paid: Boolean, at: Long,
        items: List<OrderItemRecord> = emptyList(), status: String = "",
    ) = OrderRecord(
        id, "POS", "", items, total, mode, paid, status, "", createdAt = at, paidAt = if (paid) at else 0L,
    )

    /**
     * A 10.000 bill with 4.0 of it paid by card, so 6.0 counts as cash.
     */
    private val mixed = order("o1", "10.000", "Cash", true, 1000,
        listOf(OrderItemRecord("Shawarma", 2, 3.0), OrderItemRecord("Tea", 4, 1.0)))
        .copy(cardPart = 4.0, taxAmount = 0.5, servedBy = "Ali")
    /**
     * The total carries an OMR prefix and must still read as 5.5.
     */
    private val card = order("o2", "OMR 5.500", "Card", true, 1500, listOf(OrderItemRecord("Shawarma", 1, 3.0)))
        .copy(taxAmount = 0.25, servedBy = "Ali", branchId = "b2", branchName = "Souq")
    private val due = order("o3", "2.000", "Due", true, 1600)

    @Test
    fun `report splits payments into buckets over a half-open range`() {
        val orders = listOf(
            mixed, card, due,
            order("o4", "3.000", "Cash", false, 1700),
            order("o5", "9.000", "Cash", false, 1800, status = OrderRecord.STATUS_CANCELLED),
            order("o6", "50.000", "Cash", true, 2000),
            order("o7", "1.000", "UPI", true, 0),
        )
        // The window is half-open: o6, at exactly 2000, falls outside it, and o7, with createdAt
        // 0, is counted as undated.
        val r = SalesReportCalculator.build(orders, 1000, 2000)
        // Card is mixed's 4.0 plus card's 5.5, which gives 9.5.
        assertEquals(listOf(6.0, 9.5, 0.0, 2.0), listOf(r.cashSales, r.cardSales, r.onlineSales, r.dueSales))
        // 10 + 5.5 + 2, leaving out unpaid o4 and cancelled o5.
        assertEquals(17.5, r.grossSales)
        assertEquals(0.75, r.taxCollected)
        // Only o4 is pending; the cancelled o5 is not.
        assertEquals(1 to 3.0, r.pendingCount to r.pendingAmount)
        // Tea's 4 ranks above Shawarma's 2 + 1.
        assertEquals(listOf("Tea" to 4, "Shawarma" to 3), r.itemSales.map { it.name to it.quantity })
        assertEquals(1, r.undatedOrders)
    }

    @Test
    fun `staff sales are kept apart per branch`() {
        // card keeps its own branch, Souq. The others take the fallback Main, and due, which has
        // no server, is listed under a dash.
        assertEquals(
            listOf(StaffSales("Main", "Ali", 1, 10.0), StaffSales("Souq", "Ali", 1, 5.5), StaffSales("Main", "\u2014", 1, 2.0)),
            BranchReports.byStaff(listOf(mixed, card, due), "Main"),
        )
    }
}
