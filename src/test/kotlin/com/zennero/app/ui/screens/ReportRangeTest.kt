/*
 * Checks reportRange, which turns a report period into a from/toExclusive range that follows
 * BusinessDay's opening hours when they are configured. It then feeds such a range to
 * SalesReportCalculator.build and checks which bills count toward sales, pending and voided
 * amounts. BusinessDay is global state, so each test resets it afterwards.
 */
package com.zennero.app.ui.screens

import com.zennero.app.data.SalesReportCalculator
import com.zennero.app.model.BusinessDay
import com.zennero.app.model.OrderRecord
import java.util.Calendar
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** The report periods on business-day boundaries, and what cancelled and returned bills count for. */
class ReportRangeTest {
    /**
     * Local-time millis for a day of one fixed month. Calendar is lenient, so day 32 rolls into
     * the next month.
     */
    private fun at(day: Int, hour: Int, minute: Int = 0): Long = Calendar.getInstance().apply {
        clear(); set(2026, Calendar.MARCH, day, hour, minute)
    }.timeInMillis

    /**
     * Puts calendar days back after each test so the configure call does not leak into others.
     */
    @AfterTest
    fun calendarDays() = BusinessDay.configure(false, 0, 0)

    @Test
    fun `a sale after midnight belongs to the business day before`() {
        // Unconfigured, a day runs from midnight to midnight.
        assertEquals(OrderDateRange(at(10, 0), at(11, 0)), reportRange(ReportFilterPeriod.DAY, null, at(10, 23, 59)))
        // Open 10:00, close 02:00: the day turns at 06:00, halfway through the closed hours.
        BusinessDay.configure(true, 10 * 60, 2 * 60)
        val day = reportRange(ReportFilterPeriod.DAY, null, at(11, 3))
        // 03:00 on the 11th still belongs to the business day that starts at 06:00 on the 10th.
        assertEquals(OrderDateRange(at(10, 6), at(11, 6)), day)
        // A month runs from 06:00 on the 1st to 06:00 on the first day of the next month.
        assertEquals(OrderDateRange(at(1, 6), at(32, 6)), reportRange(ReportFilterPeriod.MONTH, null, at(11, 3)))
        val custom = OrderDateRange(at(2, 0), at(3, 0))
        // A custom period returns the given range unchanged.
        assertEquals(custom, reportRange(ReportFilterPeriod.CUSTOM, custom))

        fun paid(id: String, t: Long) = OrderRecord(id, "POS", "", emptyList(), "1.000", "Cash", true, "", "", createdAt = t, paidAt = t)
        // late, at 01:30 on the 11th, lies inside the range. next, at 06:00, hits the exclusive
        // end, and early, at 05:59 on the 10th, falls before the start.
        val r = SalesReportCalculator.build(listOf(paid("late", at(11, 1, 30)), paid("next", at(11, 6)), paid("early", at(10, 5, 59))), day.from, day.toExclusive)
        assertEquals(listOf("late"), r.paidOrders.map { it.id })
    }

    @Test
    fun `a cancelled bill leaves the sales and counts whole, a return counts its refund`() {
        fun bill(id: String, paid: Boolean, status: String, refund: Double = 0.0) = OrderRecord(
            id, "POS", "", emptyList(), "9.000", "Cash", paid, status, "", createdAt = 10, paidAt = if (paid) 10 else 0,
            refundAmount = refund,
        )
        // c is a cancelled unpaid bill, r a paid bill with 2.5 refunded, and o an open bill.
        val orders = listOf(bill("c", false, OrderRecord.STATUS_CANCELLED), bill("r", true, "Paid", refund = 2.5), bill("o", false, "Open"))
        val r = SalesReportCalculator.build(orders, 0, 100)
        // Gross 9.0 is r in full, with its refund not subtracted. The cancelled c counts in
        // neither gross nor pending, so only o is pending.
        assertEquals(9.0 to (1 to 9.0), r.grossSales to (r.pendingCount to r.pendingAmount))
        // A cancelled bill voids its whole total; a returned bill voids only its refund.
        assertEquals(listOf(9.0, 2.5), orders.filter { it.isVoided || it.refundAmount > 0 }.map { it.voidedAmount })
    }
}
