/*
 * Tests pending orders, sales reports, the sales PDF and its mail, cash-out slips, the day report
 * print, handovers and reopening an order. storeWith saves orders under a unique e-mail, sets the
 * config so the view model opens that store without a PIN, and waits until the catalog and every
 * order have loaded. order() builds an OrderRecord with one line of two teas. pdfText inflates
 * each content stream of a written PDF so totals can be found as text. Tests that use a stub
 * server or set report roots restore config, roots and properties in finally.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.AppPaths
import com.zennero.app.data.CameraConfig
import com.zennero.app.data.CameraSettingsStore
import com.zennero.app.data.HandoverCodec
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.data.MailSettings
import com.zennero.app.data.SalesReportCalculator
import com.zennero.app.data.SendLog
import com.zennero.app.data.SettingsCodec
import com.zennero.app.data.StaffAccounts
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.model.BusinessDay
import com.zennero.app.model.NavTab
import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import com.zennero.app.ui.screens.ReportFilterPeriod
import com.zennero.app.ui.screens.reportRange
import kotlinx.coroutines.flow.update
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Collections
import java.util.zip.Inflater
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Pending orders, reports, their PDF and print, the cash drawer and handovers through PosViewModel. */
class ReportsTest {
    /**
     * The start of today, used to place orders inside or outside the report day; it is worked out
     * once per test instance.
     */
    private val dayStart = BusinessDay.startOfToday()

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /**
     * paidAt equals at only for a paid order and is 0 otherwise; the same name is used for served
     * by and paid by.
     */
    private fun order(id: String, total: String, mode: String, paid: Boolean, at: Long, status: String = "", who: String = "") =
        OrderRecord(
            id, "Takeaway", "", listOf(OrderItemRecord("Tea", 2, 1.0)), total, mode, paid, status, "",
            createdAt = at, paidAt = if (paid) at else 0L, servedBy = who, paidBy = who,
        )

    /** A store set up on this device with [orders] saved, opened without a PIN. */
    private fun storeWith(orders: List<OrderRecord>, staff: List<StaffMember> = emptyList()): PosViewModel {
        // A unique e-mail keeps these orders apart from other runs' stores.
        val email = "reports${System.nanoTime()}@cafe.test"
        LocalPosStorage.saveOrders(email, orders)
        // Turns off the start PIN, clears the branch and empties cash logs and handovers, so sums
        // start from nothing.
        LocalStore.updateConfig(
            mapOf("isSetupComplete" to "true", "email" to email, "pinOnStart" to "false", "branchId" to "", "cashLogs" to "[]", "handovers" to ""),
        )
        val vm = PosViewModel()
        // The till loads the store's catalog and orders once the view model runs.
        waitFor("the saved orders") { vm.uiState.value.allMenuItems.isNotEmpty() && vm.uiState.value.ordersList.size == orders.size }
        vm._uiState.update { it.copy(staffMembers = staff) }
        return vm
    }

    /** The text of every (deflated) content stream of a PDF. */
    private fun pdfText(file: File): String {
        val bytes = file.readBytes()
        // ISO_8859_1 maps every byte to one char, so string indices equal byte offsets.
        val s = String(bytes, Charsets.ISO_8859_1)
        // Matches "stream" plus newline not preceded by "end"; each stream's bytes run up to
        // "\nendstream".
        return Regex("(?<!end)stream\n").findAll(s).joinToString("\n") { m ->
            val start = m.range.last + 1
            val end = s.indexOf("\nendstream", start)
            val inf = Inflater().apply { setInput(bytes, start, end - start) }
            // Only the first 1 MiB of each stream's inflated output is read.
            val out = ByteArray(1 shl 20)
            String(out, 0, inf.inflate(out), Charsets.ISO_8859_1)
        }
    }

    @Test
    fun `a day's sales by payment mode come from the saved orders`() {
        val vm = storeWith(
            listOf(
                order("a", "10.000", "Cash", true, dayStart + 1000).copy(cardPart = 4.0),
                order("b", "5.500", "Card", true, dayStart + 2000),
                order("c", "2.000", "UPI", true, dayStart + 3000),
                order("d", "3.000", "Due", true, dayStart + 4000),
                order("e", "7.000", "Cash", false, dayStart + 5000),
                order("f", "100.000", "Cash", true, dayStart - 1000),
            ),
        )
        val day = reportRange(ReportFilterPeriod.DAY, null)
        val r = SalesReportCalculator.build(vm.uiState.value.reportOrders, day.from, day.toExclusive)
        // Trace: a is 10 with a card part of 4, so cash is 6 and card is 4 + 5.5 = 9.5; UPI counts
        // as online; the unpaid order is the one pending at 7; f is before the day.
        assertEquals(listOf(6.0, 9.5, 2.0, 3.0), listOf(r.cashSales, r.cardSales, r.onlineSales, r.dueSales))
        // Gross sales are 10 + 5.5 + 2 + 3 = 20.5.
        assertEquals(20.5 to (1 to 7.0), r.grossSales to (r.pendingCount to r.pendingAmount))
        // A branch's device without a staff account reports its own branch's orders alone.
        val atBranch = vm.uiState.value.let { s ->
            s.copy(branchId = "b1", ordersList = s.ordersList.map { it.copy(branchId = if (it.id == "b") "b2" else "b1") })
        }
        // Only b moves to branch b2 and drops out; f stays because the date filter is applied
        // later, in build.
        assertEquals(listOf("a", "c", "d", "e", "f"), atBranch.reportOrders.map { it.id }.sorted())
    }

    @Test
    fun `the sales PDF holds the period's totals, and an empty period says so`() {
        val dir = Files.createTempDirectory("reports").toFile()
        AppPaths.reportsRoot = dir
        try {
            val vm = storeWith(emptyList())
            val orders = listOf(order("a", "12.500", "Cash", true, dayStart + 1000), order("b", "3.000", "Card", true, dayStart + 2000))
            val day = reportRange(ReportFilterPeriod.DAY, null)
            vm.exportSalesPdf(SalesReportCalculator.build(orders, day.from, day.toExclusive), "Cafe Test", "Main", "Today")
            // The export finishes on another thread and reports through the snack bar.
            waitFor("the sales PDF") { vm.uiState.value.snackBarMessage?.startsWith("PDF saved") == true }
            val text = pdfText(dir.listFiles()!!.single())
            // Amounts appear as PDF text strings in parentheses, with three decimals; 12.5 + 3 =
            // 15.5.
            assertTrue("(OMR 15.500)" in text && "(OMR 12.500)" in text && "(OMR 3.000)" in text, text)

            vm.dismissSnackBar()
            // The range 0 to 1000 ms contains none of the orders, so the report is empty.
            vm.exportSalesPdf(SalesReportCalculator.build(orders, 0, 1000), "Cafe Test", "Main", "Empty")
            waitFor("the empty PDF") { vm.uiState.value.snackBarMessage?.startsWith("PDF saved") == true }
            val empty = pdfText(dir.listFiles()!!.single { "Empty" in it.name })
            assertTrue("(No items sold in this period.)" in empty && "(OMR 0.000)" in empty)
        } finally {
            AppPaths.reportsRoot = null
        }
    }

    @Test
    fun `the sales PDF is mailed to the report e-mails with the main e-mail as a copy`() {
        val server = stubs.Stubs.start(0)
        val before = server.settings().mapValues { (k, v) -> System.setProperty(k, v) }
        AppPaths.reportsRoot = Files.createTempDirectory("reports").toFile()
        try {
            // The report recipients come from the mail settings saved with the camera config.
            CameraSettingsStore.save(CameraConfig(mail = MailSettings(to = "boss@cafe.test")))
            val vm = storeWith(emptyList())
            vm.setMainReportMail("owner@cafe.test")
            vm.exportSalesPdf(SalesReportCalculator.build(emptyList(), 0, 1000), "Cafe Test", "Main", "Today")
            waitFor("the mail") { vm.uiState.value.snackBarMessage?.contains("📧") == true }
            // The stub server writes each mail to its own folder; the folder holding the PDF is
            // this mail.
            val mail = File(server.dataDir, "mail").walk().single { it.name.endsWith(".pdf") }.parentFile
            // The first line of message.txt is the To header and the second is the subject.
            val (to, subject) = File(mail, "message.txt").readLines()
            assertEquals("To: boss@cafe.test, owner@cafe.test", to)
            assertTrue(subject.endsWith(" · Sales report Today"), subject)
            assertEquals("email" to true, SendLog.load().first().let { it.channel to it.ok })
        } finally {
            LocalStore.updateConfig(mapOf("cam_mail" to "{}", "mainReportMail" to ""))
            AppPaths.reportsRoot = null
            server.stop()
            before.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }
    }

    @Test
    fun `a cash out is logged and prints its slip, then the day report prints`() {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            val jobs = Collections.synchronizedList(mutableListOf<ByteArray>())
            // Each accepted connection is read to its end as one job; runCatching ends the loop
            // when the server socket closes.
            thread(isDaemon = true) { runCatching { while (true) server.accept().use { jobs += it.getInputStream().readBytes() } } }
            val vm = storeWith(emptyList())
            // As the main cash printer, it receives the cash slip.
            val printer = PrinterConfig("p1", "Cash", "Network", "127.0.0.1:${server.localPort}", "Cashier", isMainCashPrinter = true)
            vm._uiState.update { it.copy(printersList = listOf(printer)) }

            vm.withdrawCash(5.0, "Milk", "1 x 5.000")
            val logs = vm.uiState.value.cashWithdrawalLogs
            // The reason joins the label and the detail with " · ".
            assertEquals(listOf("Milk · 1 x 5.000"), logs.map { it.reason })
            assertEquals(5.0, vm.uiState.value.totalCashWithdrawn)
            // The log in state matches what was stored under cashLogs.
            assertEquals(logs, SettingsCodec.decodeWithdrawals(LocalStore.getConfig("cashLogs")))
            waitFor("the cash slip") { jobs.size == 1 }

            vm.printCashDayReport(BusinessDay.cashDayLabel(logs[0].timestamp), logs)
            waitFor("the day report") { jobs.size == 2 }
            // Each job is an ESC/POS picture: ESC @ first, the cut last.
            assertTrue(jobs.all { it.size > 1000 && it[0] == 0x1B.toByte() && it[it.size - 3] == 0x56.toByte() })
        }
    }

    @Test
    fun `a handover takes the cash a staff member holds`() {
        val ali = StaffMember("s1", "Ali", "", StaffRole.CASHIER, "4321", "")
        val vm = storeWith(listOf(order("a", "8.000", "Cash", true, dayStart + 1000, who = "Ali")), listOf(ali))
        // The account covers one day, 86_400_000 ms from the day start.
        fun account() = vm.uiState.value.let { s ->
            StaffAccounts.build(s.ordersList, s.ordersList, s.handovers, dayStart, dayStart + 86_400_000, "Main", s.staffMembers)
                .single { it.staff == "Ali" }
        }
        // The cashier took the single paid cash order of 8.0.
        assertEquals(8.0, account().cashToHandOver)
        vm.handOverCash("Ali", "", "Main", 8.0)
        // After the handover nothing is left to hand over and 8.0 counts as handed in.
        assertEquals(0.0 to 8.0, account().let { it.cashToHandOver to it.handedInPeriod })
        assertEquals(vm.uiState.value.handovers, HandoverCodec.decodeList(LocalStore.getConfig("handovers")))
    }

    @Test
    fun `an open order reopens in the till on its table, late ones are flagged`() {
        val now = System.currentTimeMillis()
        // o1 is two hours old and names table 4; o2 is one minute old.
        val open = order("o1", "2.000", "", false, now - 2 * 3_600_000).copy(source = "Table 4 (Hall)")
        val vm = storeWith(listOf(open, order("o2", "1.000", "", false, now - 60_000)))
        val table = RestaurantTable("t4", 4, "Hall", 4, TableStatus.OCCUPIED)
        vm._uiState.update { it.copy(tables = listOf(table)) }
        // Only the two-hour-old order counts as late at now.
        assertEquals(listOf("o1"), vm.lateUnpaidOrders(vm.uiState.value, now).map { it.id })

        vm.openOrderInTill(open)
        val s = vm.uiState.value
        // Opening switches to the dashboard and selects the table named in the order's source.
        assertEquals(NavTab.DASHBOARD to table, s.activeTab to s.selectedTable)
        assertEquals("o1" to listOf("Tea" to 2), s.activeEditingOrderId to s.activeCart.map { it.menuItem.name to it.quantity })
    }
}
