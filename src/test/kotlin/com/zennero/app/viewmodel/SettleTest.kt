/*
 * Settles bills on PosViewModel by cash, cash plus card, card alone and store credit. It then
 * checks the resulting orders, drawer total, receipts, kitchen tickets and customer ledger. Every
 * test starts from the same bill: table 7 with two Karak at 1.750, so 3.500 with no tax and no
 * printer until a test adds one. Printing tests point a LAN printer at a local PrinterStub and
 * poll its job list against a deadline, since jobs arrive off the calling thread. completePayment
 * and quickDuePayment settle at once, and so do the quick cash and card buttons while payment
 * entry is off. With payment entry on, those two buttons raise a popup that confirmPaymentEntry
 * settles.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.SalesReportCalculator
import com.zennero.app.data.SalesReportCalculator.PaymentGroup
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderItem
import com.zennero.app.model.PaymentMode
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import kotlinx.coroutines.flow.update
import stubs.PrinterStub
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Settling bills (cash, cash + card, credit), discounts and the customer ledger through PosViewModel. */
class SettleTest {
    /**
     * The table starts occupied, so settling can show it being freed.
     */
    private val table = RestaurantTable("t7", 7, "T7", 4, TableStatus.OCCUPIED)

    /** A till with 2 × 1.750 on table 7 (no tax, no printer), once the store's catalog and orders are loaded. */
    private fun till(): PosViewModel = PosViewModel().apply {
        // Waits up to 10 s for the store's tables, then replaces them with table 7 alone.
        val end = System.currentTimeMillis() + 10_000
        while (uiState.value.tables.isEmpty()) {
            check(System.currentTimeMillis() < end) { "the till did not load" }
            Thread.sleep(20)
        }
        _uiState.update {
            it.copy(
                tables = listOf(table), selectedTable = table, printersList = emptyList(), taxPercentage = 0.0,
                activeCart = listOf(OrderItem(MenuItem("m1", "Karak", "c1", 1.75), quantity = 2)),
            )
        }
    }

    /**
     * Amounts are compared to within 0.0005, half of the third decimal they are shown with.
     */
    private fun close(a: Double, b: Double) = assertEquals(a, b, 0.0005)

    @Test
    fun `cash with change closes the order, frees the table and counts in the drawer`() {
        val vm = till()
        val drawer = vm.uiState.value.totalCashCollected
        vm.openPaymentDialog()
        // Of the 5.000 handed over, 3.500 is the bill and 1.500 is change, so the drawer gains
        // only 3.500.
        vm.completePayment(PaymentMode.CASH, 5.0)
        val s = vm.uiState.value
        val order = s.ordersList.first()
        assertTrue(order.isPaid)
        assertEquals("Cash", order.paymentMode)
        assertEquals("Table 7 (T7)", order.source)
        assertEquals(TableStatus.AVAILABLE, s.tables.single { it.id == table.id }.status)
        close(drawer + 3.5, s.totalCashCollected)
        assertTrue(s.snackBarMessage!!.contains("change OMR 1.500"))
        assertTrue(s.isInvoicePreviewDialogOpen)
        vm.closeInvoicePreview()
        // The cart is checked only after the preview has closed.
        assertTrue(vm.uiState.value.activeCart.isEmpty())
    }

    @Test
    fun `cash and card split through the payment popup`() {
        val vm = till()
        vm.setPaymentEntryEnabled(true)
        // A fresh till reads the setting back, which shows it is kept in the device's config.
        val kept = PosViewModel().uiState.value.paymentEntryEnabled
        val drawer = vm.uiState.value.totalCashCollected
        vm.quickCashPayment()
        // Turned off again because the setting outlives this till.
        vm.setPaymentEntryEnabled(false)
        assertTrue(kept)
        // With entry on, the quick cash button raises the popup, starting on cash, instead of
        // settling.
        assertEquals(PaymentEntryRequest(startWithCard = false, printBill = true), vm.uiState.value.paymentEntry)
        // Of 4.000 given for a 3.500 bill, the card's 2.000 is taken whole. That leaves 1.500 for
        // cash and 0.500 as change, and only the 1.500 reaches the drawer.
        vm.confirmPaymentEntry(cash = 2.0, card = 2.0)
        val order = vm.uiState.value.ordersList.first()
        assertEquals("Cash + Card", order.paymentMode)
        assertEquals(listOf(PaymentGroup.CASH to 1.5, PaymentGroup.CARD to 2.0), SalesReportCalculator.split(order))
        close(drawer + 1.5, vm.uiState.value.totalCashCollected)
        assertNull(vm.uiState.value.paymentEntry)
        assertTrue(vm.uiState.value.activeCart.isEmpty())
    }

    @Test
    fun `card alone through the payment popup prints the receipt of the Card button`() {
        val printer = PrinterStub.start(0, Files.createTempDirectory("rpos-card").toFile())
        val vm = till()
        val bill = vm.uiState.value
        val desk = listOf(PrinterConfig("p1", "Desk", "LAN", "127.0.0.1:${printer.port}", "Cash"))
        // With entry off, the quick card button settles at once and prints the first receipt.
        vm._uiState.update { it.copy(activeEditingOrderId = "card-1", printersList = desk, paymentEntryEnabled = false) }
        vm.quickCardPayment()
        // The bill, table and order id are put back so that the second receipt is for the same
        // order.
        vm._uiState.update {
            it.copy(activeCart = bill.activeCart, selectedTable = table, activeEditingOrderId = "card-1", paymentEntryEnabled = true)
        }
        vm.quickCardPayment()
        // A card payment of 3.500 covers the whole bill, so the order is paid by card alone.
        vm.confirmPaymentEntry(cash = 0.0, card = 3.5)
        assertEquals("Credit/Debit Card", vm.uiState.value.ordersList.first().paymentMode)
        val end = System.currentTimeMillis() + 10_000
        while (printer.jobs().size < 2) {
            check(System.currentTimeMillis() < end) { "the receipts were not printed" }
            Thread.sleep(50)
        }
        // Same bill, same order: the two receipts differ only if the card line shows another amount.
        assertContentEquals(printer.jobs()[0].readBytes(), printer.jobs()[1].readBytes())
        printer.stop()
    }

    @Test
    fun `a split receipt gives the card part and the cash handed over on their own lines`() {
        val printer = PrinterStub.start(0, Files.createTempDirectory("rpos-split").toFile())
        val vm = till()
        val desk = listOf(PrinterConfig("p1", "Desk", "LAN", "127.0.0.1:${printer.port}", "Cash"))
        vm._uiState.update { it.copy(printersList = desk, paymentEntryEnabled = true) }
        // Captured before paying, while the cart still holds the bill.
        val bill = vm.uiState.value
        vm.quickCashPayment()
        vm.confirmPaymentEntry(cash = 5.0, card = 1.0)
        // The receipt as it should read: 3.500 less the card's 1.000 leaves 2.500 to pay from the 5.000 cash.
        val lines = listOf("Card" to "1.000", "Cash" to "5.000", "Change" to "2.500")
        val order = vm.uiState.value.ordersList.first()
        // Prints the expected receipt from the captured bill, using the paid order's id and
        // number. The till's own receipt must match it byte for byte.
        BillPrinting.printBill(desk, BillPrinting.receiptOf(bill, order.id, unpaid = false, paymentLines = lines).copy(orderNo = order.orderNo))
        // Small jobs are the drawer's pulse.
        fun receipts() = printer.jobs().filter { it.length() > 1000 }
        val end = System.currentTimeMillis() + 10_000
        while (receipts().size < 2) {
            check(System.currentTimeMillis() < end) { "the receipt was not printed" }
            Thread.sleep(50)
        }
        // The first receipt is the till's own, and the second is the one printed here.
        assertContentEquals(receipts()[0].readBytes(), receipts()[1].readBytes())
        printer.stop()
    }

    @Test
    fun `the receipt preview prints a kitchen ticket only for a bill the kitchen has not had`() {
        val printer = PrinterStub.start(0, Files.createTempDirectory("rpos-preview").toFile())
        val vm = till()
        // Kept so the same two Karak can be put back for the later bills.
        val cart = vm.uiState.value.activeCart
        vm._uiState.update {
            it.copy(
                rawCategories = listOf(Category("c1", "Tea", "", 0)), kotOnlyForTables = true,
                printersList = listOf(PrinterConfig("p1", "Desk", "LAN", "127.0.0.1:${printer.port}", "Cash", listOf("Tea"), true, printMode = "Text")),
            )
        }
        // Counts the jobs whose text contains the word.
        fun count(word: String) = printer.jobs().count { word in it.readText(Charsets.US_ASCII) }
        fun tickets(bills: Int): Int {
            val end = System.currentTimeMillis() + 10_000
            // Waits until the given number of bills, each showing TOTAL, and at least one KOT have
            // arrived, then returns how many KOT jobs there are.
            while (count("TOTAL") < bills || count("Kitchen KOT") < 1) {
                check(System.currentTimeMillis() < end) { "the bill was not printed" }
                Thread.sleep(50)
            }
            return count("Kitchen KOT")
        }
        fun payAndPrint() {
            vm.completePayment(PaymentMode.CARD, 3.5)
            vm.printKotAndCashierCopy()
            vm.closeInvoicePreview()
        }
        // Table 7 sent to the kitchen: its KOT, then the bill alone.
        vm.createActiveKotOrder()
        payAndPrint()
        // The kitchen already had this order from createActiveKotOrder, so paying and printing
        // adds no second KOT.
        assertEquals(1, tickets(1))
        // Its KOT and its bill carry the order's own number.
        val no = vm.uiState.value.ordersList.first().orderNo
        // Exactly two jobs exist at this point, and the Order ID on each is the order's number.
        assertEquals(listOf(no, no), printer.jobs().map { Regex("Order ID: (\\S+)").find(it.readText(Charsets.US_ASCII))?.groupValues?.get(1) })
        // A takeaway never sent follows "kitchen ticket only for tables".
        vm._uiState.update { it.copy(activeCart = cart) }
        payAndPrint()
        assertEquals(1, tickets(2))
        // Turning tables-only off makes the same takeaway bill print its own KOT, the second one
        // in all.
        vm._uiState.update { it.copy(activeCart = cart, kotOnlyForTables = false) }
        payAndPrint()
        assertEquals(2, tickets(3))
        printer.stop()
    }

    @Test
    fun `a cash sale opens the cash drawer`() {
        val printer = PrinterStub.start(0, Files.createTempDirectory("rpos-drawer").toFile())
        val vm = till()
        vm._uiState.update { it.copy(printersList = listOf(PrinterConfig("p1", "Desk", "LAN", "127.0.0.1:${printer.port}", "Cash"))) }
        vm.completePayment(PaymentMode.CASH, 5.0)
        val end = System.currentTimeMillis() + 10_000
        // ESC p: the drawer pulse.
        while (printer.jobs().none { it.readBytes().toList().windowed(2).contains(listOf<Byte>(0x1B, 0x70)) }) {
            check(System.currentTimeMillis() < end) { "the drawer did not open" }
            Thread.sleep(50)
        }
        printer.stop()
    }

    @Test
    fun `a credit sale needs a customer, adds to their due and a payment settles it`() {
        val vm = till()
        val orders = vm.uiState.value.ordersList.size
        // With no customer chosen, the due button returns false and no order is added.
        assertFalse(vm.quickDuePayment())
        assertEquals(orders, vm.uiState.value.ordersList.size)

        // Null means added, and the new customer also becomes the selected one.
        assertNull(vm.addCustomer("Nasser", "+968 1234 5678"))
        val id = vm.uiState.value.selectedCustomerId!!
        assertTrue(vm.quickDuePayment())
        val order = vm.uiState.value.ordersList.first()
        assertEquals("Due (Credit)", order.paymentMode)
        assertEquals("Nasser", order.customerName)
        fun customer() = vm.uiState.value.customers.single { it.id == id }
        // The whole 3.500 bill goes onto the customer's balance, with one ledger entry for the
        // order.
        close(3.5, customer().balance)
        assertEquals(order.id, customer().entries.single().orderId)

        // A zero amount is refused. Paying the full 3.500 by card brings the balance to 0.
        assertEquals("Enter the amount paid", vm.receiveCustomerPayment(id, 0.0, PaymentMode.CASH))
        assertNull(vm.receiveCustomerPayment(id, 3.5, PaymentMode.CARD))
        close(0.0, customer().balance)
        // The ledger survives a restart.
        close(0.0, PosViewModel().uiState.value.customers.single { it.id == id }.balance)
    }

    @Test
    fun `a flat or a percent discount lowers the total`() {
        val vm = till()
        vm.openDiscountDialog()
        // A flat 1.000 off 3.500 gives 2.500 and closes the dialog.
        vm.applyDiscount(1.0, 0.0)
        assertFalse(vm.uiState.value.isDiscountDialogOpen)
        close(2.5, vm.uiState.value.grandTotal)
        // 10 % of 3.500 is 0.350, giving 3.150. So the new discount replaces the flat one instead
        // of adding to it.
        vm.applyDiscount(0.0, 10.0)
        close(3.15, vm.uiState.value.grandTotal)
    }

    @Test
    fun `a customer without a name or with a bad phone is refused`() {
        val vm = till()
        assertEquals("Enter the customer's name", vm.addCustomer(" ", "96812345678"))
        // Letters in the phone are refused, and so is the four-digit 1234. An empty phone is
        // allowed below.
        assertEquals("Enter a valid phone number", vm.addCustomer("Mona", "12ab5678"))
        assertEquals("Enter a valid phone number", vm.addCustomer("Mona", "1234"))
        assertNull(vm.addCustomer("Mona", ""))
        val id = vm.uiState.value.selectedCustomerId!!
        // Updating checks the name the same way, and a valid update renames the customer.
        assertEquals("Enter the customer's name", vm.updateCustomer(id, "", "96898765432"))
        assertNull(vm.updateCustomer(id, "Mona S", "96898765432"))
        assertEquals("Mona S", vm.uiState.value.customers.single { it.id == id }.name)
    }
}
