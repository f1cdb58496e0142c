/*
 * Drives a PosViewModel the way the till screen does and checks the state it publishes in uiState.
 * The tests cover table orders and the kitchen tickets (KOT) they print, held orders, table
 * transfers, returns of sent units, totals, table lookup by typed number, keyboard shortcuts and
 * menu search. Each test starts from till(), which points a new view model at a store of its own
 * and waits for the menu and tables to load, so no test sees another's orders. State is seeded by
 * writing _uiState directly. Work the view model finishes later is awaited with waitFor, and
 * LoopbackPrinter listens on a local port as a LAN printer would, so the tickets can be read back.
 */
package com.zennero.app.viewmodel

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.zennero.app.model.PrinterConfig
import com.zennero.app.ui.screens.handleShortcut
import com.zennero.app.ui.screens.openTableFromEntry
import com.zennero.app.ui.screens.swallowTypedAfterHandled
import kotlinx.coroutines.flow.update
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Dashboard till through PosViewModel: tables, cart, hold, returns and the KOT. */
class TillTest {

    /**
     * Polls cond every 50 ms for up to 15 seconds; past that, check throws an
     * IllegalStateException naming what was awaited, so a load that never lands fails the test
     * instead of hanging it.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /** A till on a store of its own, with the sample menu and tables loaded. */
    private fun till(): PosViewModel {
        val vm = PosViewModel()
        // nanoTime makes the store name unique per till, so orders saved by one test are not
        // loaded into another.
        val store = "till${System.nanoTime()}@cafe.test"
        // Tables are cleared along with the store switch so that the wait below cannot pass on
        // tables from before the switch, only on the reloaded ones.
        vm._uiState.update { it.copy(savedEmail = store, tables = emptyList()) }
        waitFor("the catalog") { vm.uiState.value.tables.isNotEmpty() && vm.uiState.value.allMenuItems.isNotEmpty() }
        return vm
    }

    /**
     * These lookups throw NoSuchElementException when nothing matches, which fails the test at the
     * lookup itself.
     */
    private fun PosViewModel.item(name: String) = uiState.value.allMenuItems.first { it.name == name }
    private fun PosViewModel.table(n: Int) = uiState.value.myTables.first { it.number == n }
    /**
     * quantity > 0 skips the negative lines that returns add, so this always gives the line of
     * units ordered.
     */
    private fun PosViewModel.line(name: String) = uiState.value.activeCart.first { it.menuItem.name == name && it.quantity > 0 }

    /** A printer on a loopback port that keeps what it is sent. */
    private class LoopbackPrinter {
        /**
         * Port 0 lets the system pick a free port, and binding to loopback keeps the printer off
         * the network; 10 is the backlog of waiting connections.
         */
        val server = ServerSocket(0, 10, java.net.InetAddress.getLoopbackAddress())
        /**
         * Synchronized because the accept thread appends while the test thread reads.
         */
        val jobs: MutableList<String> = Collections.synchronizedList(mutableListOf())
        init {
            // A daemon thread does not keep the JVM alive; closing server makes accept throw,
            // runCatching turns that into null, and the loop breaks.
            thread(isDaemon = true) {
                while (!server.isClosed) {
                    val s = runCatching { server.accept() }.getOrNull() ?: break
                    // Each connection is one job, read until the sender closes its side and kept
                    // as ASCII text.
                    s.use { val out = ByteArrayOutputStream(); it.getInputStream().copyTo(out); jobs += out.toString(Charsets.US_ASCII) }
                }
            }
        }
        val address get() = "127.0.0.1:${server.localPort}"
    }

    @Test
    fun `a dine-in KOT saves the order open on its table and prints each line on the printer of its category`() {
        val vm = till()
        val drinks = LoopbackPrinter()
        val grill = LoopbackPrinter()
        // Each printer lists the categories it prints, which is what the ticket checks below rely
        // on.
        vm._uiState.update {
            it.copy(
                printersList = listOf(
                    PrinterConfig("p1", "Bar", "LAN", drinks.address, "Bar", listOf("Drinks & Juices"), printMode = "Text"),
                    PrinterConfig("p2", "Grill", "LAN", grill.address, "Grill", listOf("Grills & Kebabs"), printMode = "Text"),
                ),
            )
        }
        vm.selectTable(vm.table(4))
        vm.addToCart(vm.item("Fresh Mint Lemonade"))
        vm.addToCart(vm.item("Fresh Mint Lemonade"))
        vm.addToCart(vm.item("Chicken Tikka Grill"))
        vm.createActiveKotOrder()

        val s = vm.uiState.value
        val order = s.ordersList.single()
        assertTrue(order.isOpen)
        assertEquals("Table 4 (Table 4)", order.source)
        assertEquals(order.id, s.activeEditingOrderId)
        assertEquals(order.id, s.tableOrderIds[vm.table(4).id])
        assertEquals(listOf("Fresh Mint Lemonade" to 2, "Chicken Tikka Grill" to 1), order.itemsList.map { it.name to it.quantity })
        assertEquals(com.zennero.app.model.TableStatus.OCCUPIED, vm.table(4).status)
        // The 50% discount in the totals test brings the lemonade to 0.6, so its price is 1.2: two
        // make 2.4, leaving 4.2 for the grill.
        assertEquals(4.2 + 2.4, s.tableBillAmount(vm.table(4)), 1e-9)

        // Tickets go out over sockets after createActiveKotOrder returns, hence the wait; single()
        // then also proves each printer got exactly one ticket.
        waitFor("both tickets") { drinks.jobs.isNotEmpty() && grill.jobs.isNotEmpty() }
        assertTrue("Fresh Mint Lemonade" in drinks.jobs.single() && "Tikka" !in drinks.jobs.single())
        assertTrue("Chicken Tikka Grill" in grill.jobs.single() && "Lemonade" !in grill.jobs.single())

        // The order comes back from the store of a new till.
        val again = PosViewModel()
        // Same savedEmail, fresh view model: the order id must reappear from what the first till
        // stored.
        again._uiState.update { it.copy(savedEmail = s.savedEmail) }
        waitFor("the saved order") { again.uiState.value.ordersList.any { it.id == order.id } }
        // Closing both servers ends their accept loops.
        drinks.server.close(); grill.server.close()
    }

    @Test
    fun `a held order leaves the till and resumes on its table`() {
        val vm = till()
        vm.selectTable(vm.table(2))
        vm.addToCart(vm.item("Falafel Roll"))
        // Holding moves the cart into heldOrders and frees both the cart and the selected table.
        vm.holdCurrentOrder()
        assertTrue(vm.uiState.value.activeCart.isEmpty())
        assertNull(vm.uiState.value.selectedTable)
        val held = vm.uiState.value.heldOrders.single()

        vm.holdCurrentOrder() // an empty bill shows the held orders
        assertTrue(vm.uiState.value.isHoldOrderDialogOpen)
        // Resuming restores table 2 and the cart, takes the entry out of heldOrders and closes the
        // dialog.
        vm.resumeHeldOrder(held)
        val s = vm.uiState.value
        assertEquals(2, s.selectedTable?.number)
        assertEquals(listOf("Falafel Roll"), s.activeCart.map { it.menuItem.name })
        assertTrue(s.heldOrders.isEmpty())
        assertFalse(s.isHoldOrderDialogOpen)
    }

    @Test
    fun `a table moves with its bill and open order to a free table`() {
        val vm = till()
        vm.selectTable(vm.table(1))
        vm.addToCart(vm.item("Chicken Mandi"))
        vm.createActiveKotOrder()
        val id = vm.uiState.value.activeEditingOrderId
        // The move carries the open order with it: its source, the tableOrderIds entry and the
        // selection all switch to table 7, and table 1 goes back to AVAILABLE.
        vm.transferTable(vm.table(1), vm.table(7))

        val s = vm.uiState.value
        assertEquals(7, s.selectedTable?.number)
        assertEquals("Table 7 (Table 7)", s.ordersList.single().source)
        assertEquals(id, s.tableOrderIds[vm.table(7).id])
        assertNull(s.tableOrderIds[vm.table(1).id])
        assertEquals(com.zennero.app.model.TableStatus.AVAILABLE, vm.table(1).status)

        // An occupied table is not a target.
        vm.transferTable(vm.table(7), vm.table(7))
        assertEquals("Table 7 is not free", vm.uiState.value.snackBarMessage)
    }

    @Test
    fun `sent units come off only as returns, which the next KOT sends and which undo until then`() {
        val vm = till()
        vm.selectTable(vm.table(3))
        vm.addToCart(vm.item("Hummus with Pita"))
        vm.addToCart(vm.item("Hummus with Pita"))
        assertEquals(0, vm.sentUnitsOf(vm.line("Hummus with Pita")))
        vm.createActiveKotOrder()
        vm.addToCart(vm.item("Hummus with Pita"))
        val line = vm.line("Hummus with Pita")
        // Trace: two units went out with the KOT and one was added after, so the line holds 3 of
        // which 2 are sent.
        assertEquals(2, vm.sentUnitsOf(line))

        // 3 - 2 would leave 1, under the 2 sent, so the change is refused and the line stays at 3;
        // removing the whole line is refused the same way.
        vm.updateCartQuantity(line, -2) // below what the kitchen has
        assertEquals(3, vm.line("Hummus with Pita").quantity)
        vm.removeFromCart(line)
        assertEquals(3, vm.line("Hummus with Pita").quantity)

        // Asking for 5 is capped at the 2 sent units, giving a separate return line of -2 and
        // nothing left to return.
        vm.returnItem(line, 5) // at most the sent units
        assertEquals(-2, vm.uiState.value.activeCart.single { it.quantity < 0 }.quantity)
        assertEquals(0, vm.returnableUnitsOf(line))
        assertTrue(vm.canUndoReturn(line))
        // A negative count undoes one returned unit: the return line becomes -1 and one unit is
        // returnable again.
        vm.returnItem(line, -1)
        assertEquals(1, vm.returnableUnitsOf(line))
        // 3 ordered less 1 returned leaves 2 units at 1.8 each, which puts Hummus with Pita at
        // 1.8.
        assertEquals(1.8 * 2, vm.uiState.value.subtotal, 1e-9)

        // The second KOT sends the -1 return, after which it can no longer be undone and the order
        // holds both lines, 3 and -1.
        vm.createActiveKotOrder()
        assertFalse(vm.canUndoReturn(line))
        assertEquals(listOf(3, -1), vm.uiState.value.ordersList.single().itemsList.map { it.quantity })
    }

    @Test
    fun `totals take the discount before tax, a percent over a flat amount`() {
        val vm = till()
        vm.addToCart(vm.item("Mixed Grill Platter")) // 8.5
        vm.addToCart(vm.item("Kunafa with Cream")) // 3.2
        vm._uiState.update { it.copy(taxPercentage = 5.0, discountAmount = 1.7) }
        assertEquals(11.7, vm.uiState.value.subtotal, 1e-9)
        // 8.5 + 3.2 = 11.7; the flat 1.7 leaves 10.0, and 5% tax on that gives 10.5.
        assertEquals(10.0 * 1.05, vm.uiState.value.grandTotal, 1e-9)
        vm._uiState.update { it.copy(discountPercentage = 10.0) }
        // With a percent set, the flat 1.7 no longer counts: 11.7 × 0.9 = 10.53, then × 1.05 =
        // 11.0565.
        assertEquals(11.7 * 0.9 * 1.05, vm.uiState.value.grandTotal, 1e-9)
        // A live item discount prices the line.
        vm._uiState.update {
            it.copy(itemDiscounts = listOf(com.zennero.app.data.ItemDiscount("d1", "m10", "Fresh Mint Lemonade", 50.0)))
        }
        vm.addToCart(vm.item("Fresh Mint Lemonade"))
        // The discount applies when the item is added, halving the line's menuItem price from 1.2
        // to 0.6.
        assertEquals(0.6, vm.line("Fresh Mint Lemonade").menuItem.price, 1e-9)
    }

    @Test
    fun `a typed number opens the table of that number, else the one whose name holds it`() {
        val vm = till()
        val named = vm.uiState.value.tables.first().copy(id = "vip", number = 40, name = "Terrace 32")
        vm._uiState.update { it.copy(tables = it.tables + named) }
        // The screen's copy of the state, as a Compose MutableState, is what openTableFromEntry is
        // handed.
        val state = mutableStateOf(vm.uiState.value)
        // Returns the entry state after the call so the test can see whether the typed text was
        // cleared.
        fun enter(text: String) = mutableStateOf(text).also { openTableFromEntry(vm, it, state) }

        // "012" reads as 12: the leading zero is dropped, table 12 opens and the entry is emptied.
        assertEquals("", enter("012").value)
        assertEquals(12, vm.uiState.value.selectedTable?.number)
        // No table has number 32, so the match falls to the table whose name contains it, the
        // added "Terrace 32".
        enter("32")
        assertEquals("vip", vm.uiState.value.selectedTable?.id)
        // Nothing matches 99, so only the snack bar changes and the previous selection stays.
        enter("99")
        assertEquals("Table 99 not found", vm.uiState.value.snackBarMessage)
        assertEquals("vip", vm.uiState.value.selectedTable?.id)
    }

    // KeyEvent(key, type, codePoint) builds the event a key press gives.
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun `a key the till takes is not typed into the focused search as well`() {
        val vm = till()
        val entry = mutableStateOf("")
        val typed = mutableStateOf(false)
        val search = mutableStateOf(true)
        // Each call runs the event through swallowTypedAfterHandled with the shared typed flag, so
        // a KeyDown the shortcuts handle can mark the typed event that follows it to be swallowed.
        fun key(k: Key, c: Char, type: KeyEventType) = KeyEvent(k, type, c.code).let { e ->
            swallowTypedAfterHandled(typed, search.value, e) {
                val no = { mutableStateOf(false) }
                handleShortcut(false, vm, mutableStateOf(vm.uiState.value), no(), no(), entry, no(), no(), search, no(), FocusRequester(), e)
            }
        }
        // A digit starts the table number; its typed character stays out of the search.
        assertTrue(key(Key.Five, '5', KeyEventType.KeyDown))
        // The typed event is swallowed because the KeyDown before it was handled, which keeps the
        // "5" out of the search while entry gets it.
        assertTrue(key(Key.Five, '5', KeyEventType.Unknown))
        assertEquals("5", entry.value)
        // A letter belongs to the focused search.
        assertFalse(key(Key.A, 'a', KeyEventType.KeyDown))
        // Neither event is taken, so both the key and its character reach the focused search.
        assertFalse(key(Key.A, 'a', KeyEventType.Unknown))
        // Typed elsewhere, it starts the search and its character still goes there.
        search.value = false
        assertTrue(key(Key.A, 'a', KeyEventType.KeyDown))
        // The KeyDown is taken to start the search, but the typed event is let through so the "a"
        // lands in the search.
        assertFalse(key(Key.A, 'a', KeyEventType.Unknown))
        // With the bill's note field focused, the numpad's plus and minus and the arrows stay with the field.
        vm.addToCart(vm.uiState.value.allMenuItems.first())
        val category = vm.uiState.value.selectedCategoryId
        val no = { mutableStateOf(false) }
        listOf(Key.NumPadSubtract, Key.NumPadAdd, Key.DirectionLeft, Key.DirectionRight).forEach { k ->
            val e = KeyEvent(k, KeyEventType.KeyDown, 0)
            // Every one of these keys returns false; the checks below confirm the quantity stayed
            // at 1 and the category did not move.
            assertFalse(handleShortcut(false, vm, mutableStateOf(vm.uiState.value), mutableStateOf(true), no(), entry, no(), no(), search, no(), FocusRequester(), e))
        }
        assertEquals(listOf(1), vm.uiState.value.activeCart.map { it.quantity })
        assertEquals(category, vm.uiState.value.selectedCategoryId)
    }

    @Test
    fun `search crosses categories and arrows step the category round`() {
        val vm = till()
        vm.selectCategory("cat_drinks")
        assertTrue(vm.uiState.value.filteredMenuItems.all { it.categoryId == "cat_drinks" })
        // The search spans all categories: both pizzas are found while drinks is still the
        // selected category.
        vm.setSearchQuery("pizza")
        assertEquals(setOf("Margherita Pizza", "BBQ Chicken Pizza"), vm.uiState.value.filteredMenuItems.map { it.name }.toSet())
        vm.setSearchQuery("")
        // -1 steps one place back in the category order, from drinks to wraps.
        vm.stepCategory(-1)
        assertEquals("cat_wraps", vm.uiState.value.selectedCategoryId)
        vm.selectCategory("cat_pizza") // the last one: "All" follows
        vm.stepCategory(1)
        // Stepping forward past the last category gives null, the "All" view, which lists every
        // menu item.
        assertNull(vm.uiState.value.selectedCategoryId)
        assertEquals(vm.uiState.value.allMenuItems.size, vm.uiState.value.filteredMenuItems.size)
    }
}
