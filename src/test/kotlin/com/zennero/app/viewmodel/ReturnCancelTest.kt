/*
 * Drives PosViewModel as a till would, by calling its public actions and writing straight into
 * `_uiState`, then checks the resulting state and kitchen tickets. Each test builds its own till
 * and waits for its tables and menu to load. Where printing matters, the test points one text-mode
 * LAN printer at a local PrinterStub and reads back the jobs it receives as files. Printing runs
 * off the calling thread, so ticket checks poll the stub's job list against a deadline instead of
 * reading it once. The last test covers the manager PIN gate that guards both dialogs and tabs.
 */
package com.zennero.app.viewmodel

import com.zennero.app.model.NavTab
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.PaymentMode
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.StaffProfile
import com.zennero.app.model.TableStatus
import kotlinx.coroutines.flow.update
import stubs.PrinterStub
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Return / Cancel bill and the manager PIN through PosViewModel. */
class ReturnCancelTest {

    /** A till on a store of its own with the sample menu and tables, its owner's PIN 1234. */
    private fun till(): PosViewModel {
        val vm = PosViewModel()
        // A unique email on each call keeps each till's orders apart. Clearing tables makes the
        // wait below last until tables are filled in again.
        vm._uiState.update { it.copy(savedEmail = "void${System.nanoTime()}@cafe.test", savedPin = "1234", tables = emptyList()) }
        // Polls every 50 ms for up to a minute. Once the deadline passes, check throws
        // IllegalStateException with the given message.
        val end = System.currentTimeMillis() + 60_000
        while (vm.uiState.value.tables.isEmpty() || vm.uiState.value.allMenuItems.isEmpty()) {
            check(System.currentTimeMillis() < end) { "the catalog did not load" }
            Thread.sleep(50)
        }
        return vm
    }

    /**
     * Throws NoSuchElementException if no order in the list has this id.
     */
    private fun PosViewModel.order(id: String) = uiState.value.ordersList.first { it.id == id }

    @Test
    fun `a cancelled open order tells the kitchen, frees its table and is listed as cancelled, a takeaway's tells no kitchen`() {
        val vm = till()
        // Port 0 lets the OS pick a free port, which is read back through kitchen.port.
        val kitchen = PrinterStub.start(0, Files.createTempDirectory("rpos-kitchen").toFile())
        vm._uiState.update {
            it.copy(
                taxPercentage = 0.0, kotOnlyForTables = true,
                printersList = listOf(PrinterConfig("k", "Bar", "LAN", "127.0.0.1:${kitchen.port}", "Bar", listOf("Drinks & Juices"), printMode = "Text")),
            )
        }
        // With "Table: kitchen ticket only" on, a takeaway's KOT reached no kitchen, so neither does its cancellation.
        vm.addToCart(vm.uiState.value.allMenuItems.first { it.name == "Fresh Mint Lemonade" })
        vm.createActiveKotOrder()
        // The takeaway is cancelled with a blank note right after its KOT, so any lemonade job
        // would arrive alongside the table's.
        vm.cancelOrder(vm.uiState.value.activeEditingOrderId!!, "")
        val table = vm.uiState.value.myTables.first { it.number == 4 }
        vm.selectTable(table)
        vm.addToCart(vm.uiState.value.allMenuItems.first { it.name == "Avocado Smoothie" })
        vm.createActiveKotOrder()
        val id = vm.uiState.value.activeEditingOrderId!!

        // With tax at 0, a voidedAmount of 1.8 is the smoothie's own price. The same call also
        // drops the table's order link and empties the cart.
        vm.cancelOrder(id, "guest left")
        val o = vm.order(id)
        assertTrue(o.isCancelled && o.isVoided)
        assertEquals(1.8, o.voidedAmount, 0.0005)
        assertEquals("guest left", o.returnNote)
        val s = vm.uiState.value
        assertEquals(TableStatus.AVAILABLE, s.tables.first { it.id == table.id }.status)
        assertNull(s.tableOrderIds[table.id])
        assertTrue(s.activeCart.isEmpty())
        val end = System.currentTimeMillis() + 15_000
        // Two jobs are expected: the smoothie's KOT and its cancellation ticket.
        while (kitchen.jobs().size < 2) {
            check(System.currentTimeMillis() < end) { "no cancellation printed" }
            Thread.sleep(50)
        }
        assertTrue(kitchen.jobs().any { "RETURN: Avocado Smoothie" in it.readText(Charsets.US_ASCII) })
        // A grace period, so that a late lemonade job would already be in the list before the
        // check runs.
        Thread.sleep(300)
        assertTrue(kitchen.jobs().none { "Lemonade" in it.readText(Charsets.US_ASCII) })
        kitchen.stop()
    }

    @Test
    fun `a text kitchen ticket of an updated order carries only the added line and the returned one`() {
        val vm = till()
        val kitchen = PrinterStub.start(0, Files.createTempDirectory("rpos-update").toFile())
        vm._uiState.update {
            it.copy(printersList = listOf(PrinterConfig("k", "Bar", "LAN", "127.0.0.1:${kitchen.port}", "Bar", listOf("Drinks & Juices"), printMode = "Text")))
        }
        // Waits until at least n jobs have arrived, then returns every job's text in arrival
        // order.
        fun tickets(n: Int): List<String> {
            val end = System.currentTimeMillis() + 15_000
            while (kitchen.jobs().size < n) {
                check(System.currentTimeMillis() < end) { "no kitchen ticket printed" }
                Thread.sleep(50)
            }
            return kitchen.jobs().map { it.readText(Charsets.US_ASCII) }
        }
        vm.selectTable(vm.uiState.value.myTables.first { it.number == 4 })
        val smoothie = vm.uiState.value.allMenuItems.first { it.name == "Avocado Smoothie" }
        vm.addToCart(smoothie)
        vm.addToCart(smoothie)
        vm.createActiveKotOrder()
        // Waiting for the first KOT keeps the update ticket second in the job list.
        tickets(1)
        vm.addToCart(vm.uiState.value.allMenuItems.first { it.name == "Fresh Mint Lemonade" })
        // Returning one of the two smoothies and adding a lemonade before the next send puts both
        // changes on one update ticket.
        vm.returnItem(vm.uiState.value.activeCart.first { it.menuItem.name == smoothie.name }, 1)
        vm.createActiveKotOrder()
        val update = tickets(2)[1].lines()
        assertEquals(listOf("RETURN: Avocado Smoothie", "Fresh Mint Lemonade"), update.filter { "Smoothie" in it || "Lemonade" in it })
        // Quantity lines are indented two spaces, and their first word after trimming is the
        // quantity: -1 for the returned smoothie and 1 for the lemonade.
        assertEquals(listOf("-1", "1"), update.filter { it.startsWith("  ") }.map { it.trim().substringBefore(" ") })
        // The next update carries its new line, not the return again.
        vm.addToCart(vm.uiState.value.allMenuItems.first { it.name == "Fresh Mint Lemonade" })
        vm.createActiveKotOrder()
        assertTrue(tickets(3)[2].lines().none { "Smoothie" in it })
        kitchen.stop()
    }

    @Test
    fun `a paid bill returned in part refunds its share of what was paid`() {
        val vm = till()
        vm._uiState.update { it.copy(taxPercentage = 0.0, printersList = emptyList()) }
        vm.addToCart(vm.uiState.value.allMenuItems.first { it.name == "Avocado Smoothie" })
        vm.addToCart(vm.uiState.value.allMenuItems.first { it.name == "Avocado Smoothie" })
        vm.applyDiscount(0.6, 0.0) // 3.600 - 0.600 = 3.000 paid
        vm.completePayment(PaymentMode.CASH, 3.0)
        val id = vm.uiState.value.ordersList.first().id

        // The two smoothies form one returnable line of quantity 2. Copying it with quantity 1
        // returns half of it.
        val line = vm.returnableLines(vm.order(id)).single()
        vm.returnBill(id, listOf(line.copy(quantity = 1)), "spilled")
        val o = vm.order(id)
        assertEquals("Returned / Cancelled", o.statusText)
        assertTrue(o.isPaid && o.isVoided)
        assertEquals(listOf("Avocado Smoothie" to 1), o.returnedItems.map { it.name to it.quantity })
        // Returning half the quantity refunds half of the 3.000 paid, which is 1.500, so the
        // discount is shared out and not charged to the returned line.
        assertEquals(1.5, o.voidedAmount, 0.0005)
        // What was returned can't be returned again.
        vm.returnBill(id, listOf(line), "")
        // Asking for the whole original line again refunds only the smoothie still left. That
        // brings the refund to the full 3.000 and leaves nothing returnable.
        assertEquals(3.0, vm.order(id).refundAmount, 0.0005)
        assertTrue(vm.returnableLines(vm.order(id)).isEmpty())
    }

    @Test
    fun `a waiter without a permission is asked for a manager PIN, a wrong one refused`() {
        val vm = till()
        // An empty pinOff means every PIN row is on, so the waiter is stopped at each guarded
        // action.
        vm._uiState.update { it.copy(activeStaff = StaffProfile("Sam", "Waiter", "Main Branch", "All Day"), pinOff = emptySet()) }
        vm.openDiscountDialog()
        assertEquals("Give discount", vm.uiState.value.managerPinPrompt)
        // A wrong PIN returns false and the dialog stays shut. The owner's 1234 from till() opens
        // the dialog and clears the prompt.
        assertFalse(vm.approveWithPin("9999"))
        assertFalse(vm.uiState.value.isDiscountDialogOpen)
        assertTrue(vm.approveWithPin("1234"))
        assertTrue(vm.uiState.value.isDiscountDialogOpen)
        assertNull(vm.uiState.value.managerPinPrompt)

        // A tab whose PIN row is on asks too; one switched off opens.
        vm.switchTab(NavTab.ORDERS)
        // The tab stays on the dashboard because the PIN is asked for first.
        assertEquals(NavTab.DASHBOARD, vm.uiState.value.activeTab)
        vm.closeManagerPin()
        vm.setPinRequired("orders", false)
        vm.switchTab(NavTab.ORDERS)
        assertEquals(NavTab.ORDERS, vm.uiState.value.activeTab)
    }
}
