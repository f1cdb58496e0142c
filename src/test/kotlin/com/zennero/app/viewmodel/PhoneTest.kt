/*
 * Walks a waiter's phone order through PosViewModel in the order MobileOrderScreen calls it:
 * choose a table, add an item, change the quantity, hold, resume, send to the kitchen and pay in
 * cash. A unique saved e-mail and an empty table list make the view model load a fresh store, and
 * the loop waits up to 15 seconds for tables and menu. Tax is set to zero and printers are cleared
 * so the paid total is just price times quantity.
 */
package com.zennero.app.viewmodel

import com.zennero.app.model.TableStatus
import kotlinx.coroutines.flow.update
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The phone layout's order flow through PosViewModel, as MobileOrderScreen calls it. */
class PhoneTest {

    @Test
    fun `a waiter's phone order for a table is held, resumed, sent to the kitchen and paid`() {
        val vm = PosViewModel()
        vm._uiState.update { it.copy(savedEmail = "phone${System.nanoTime()}@cafe.test", tables = emptyList()) }
        val end = System.currentTimeMillis() + 15_000
        while (vm.uiState.value.tables.isEmpty() || vm.uiState.value.allMenuItems.isEmpty()) {
            check(System.currentTimeMillis() < end) { "the till did not load" }
            Thread.sleep(50)
        }
        vm._uiState.update { it.copy(printersList = emptyList(), taxPercentage = 0.0) }
        val table = vm.uiState.value.myTables.first { it.number == 3 }
        val tea = vm.uiState.value.allMenuItems.first { it.isAvailable }

        vm.selectTable(table)
        vm.addToCart(tea)
        val line = vm.uiState.value.activeCart.single()
        // The line starts at 1; +1, +1 and −1 leave 2.
        vm.updateCartQuantity(line, 1) // the cart strip's +
        // Each update replaces the cart line, so the single line is read again before every call.
        vm.updateCartQuantity(vm.uiState.value.activeCart.single(), 1)
        vm.updateCartQuantity(vm.uiState.value.activeCart.single(), -1) // and its −
        assertEquals(2, vm.uiState.value.activeCart.single().quantity)

        vm.holdCurrentOrder()
        assertTrue(vm.uiState.value.activeCart.isEmpty())
        // Resuming brings back both the table and the cart.
        vm.resumeHeldOrder(vm.uiState.value.heldOrders.single())
        assertEquals(table.id, vm.uiState.value.selectedTable?.id)
        assertEquals(2, vm.uiState.value.activeCart.single().quantity)

        // Sending to the kitchen creates one open order and marks the table occupied.
        vm.createActiveKotOrder()
        val sent = vm.uiState.value.ordersList.single()
        assertTrue(sent.isOpen)
        assertEquals(TableStatus.OCCUPIED, vm.uiState.value.tables.first { it.id == table.id }.status)

        vm.quickCashPayment()
        val s = vm.uiState.value
        val paid = s.ordersList.single { it.id == sent.id }
        assertTrue(paid.isPaid)
        assertEquals("Cash", paid.paymentMode)
        // The 0.0005 tolerance covers rounding to three decimals.
        assertEquals(tea.price * 2, paid.itemsList.sumOf { it.unitPrice * it.quantity }, 0.0005)
        // Paying frees the table and empties the cart.
        assertEquals(TableStatus.AVAILABLE, s.tables.first { it.id == table.id }.status)
        assertTrue(s.activeCart.isEmpty())
    }
}
