/*
 * Exercises tables and their QR cards, guest requests and the kitchen's ready alert on
 * PosViewModel. till builds a view model with no cloud sign-in: it marks setup incomplete in
 * LocalStore, then writes a unique store e-mail, an empty table list and the given staff into the
 * state and waits for tables and items to load. newStore instead registers a real store against a
 * server started for that one test, and restores the properties and stops the server in finally
 * even if the body fails. The guest tests reach that server's database through http, writing
 * requests and reading the answers.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.AppPaths
import com.zennero.app.data.Offer
import com.zennero.app.data.LocalStore
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.model.AuthMode
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.QrCardLayout
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Tables and their QR cards, guest requests from the cloud, and the kitchen's ready alert. */
class TablesTest {
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /**
     * A till on a store of its own, with the sample menu and tables loaded; no store sign-in saved
     * by another test starts its cloud and LAN sync.
     */
    private fun till(store: String = "tables${System.nanoTime()}@cafe.test", staff: List<StaffMember> = emptyList()): PosViewModel {
        // Written before the view model is built, so its start reads a config with setup not
        // complete.
        LocalStore.updateConfig(mapOf("isSetupComplete" to "false"))
        val vm = PosViewModel()
        // The state is overwritten after construction; the wait below then needs both tables and
        // items to be non-empty again.
        vm._uiState.update { it.copy(savedEmail = store, tables = emptyList(), staffMembers = staff) }
        waitFor("the catalog") { vm.uiState.value.tables.isNotEmpty() && vm.uiState.value.rawItems.isNotEmpty() }
        return vm
    }

    @Test
    fun `ten new tables get QR links with the store's QR id and their cards are saved as pictures`() {
        val vm = till()
        val before = vm.uiState.value.tables.size
        vm.addBulkTables(10, "")
        val added = vm.uiState.value.tables.drop(before)
        // The ten new tables are numbered 13 to 22, one number each.
        assertEquals((13..22).toList(), added.map { it.number })
        vm.ensureQrId()
        val qr = vm.uiState.value.qrId
        // A second call keeps the same 20-character id.
        vm.ensureQrId()
        assertEquals(qr, vm.uiState.value.qrId)
        assertEquals(20, qr.length)
        // Each link ends with the QR id as q, main as b and the table's id as t.
        assertTrue(added.all { vm.tableQrUrl(it).endsWith("?q=$qr&b=main&t=${it.id}") })
        val dir = File(AppPaths.reportsDir(), "Table QR cards")
        // The folder is emptied first, so every card read below comes from this call.
        dir.deleteRecursively()
        vm.downloadTableQrCards(added)
        waitFor("the cards") { vm.uiState.value.snackBarMessage?.startsWith("10 QR cards saved") == true }
        // File names pad the number to two digits: table 13 becomes T-13.png, and a table 5 would
        // become T-05.png.
        val cards = added.map { File(dir, "T-%02d.png".format(it.number)) }
        assertTrue(cards.all { ImageIO.read(it).let { img -> img.width == QrCardLayout.WIDTH && img.height == QrCardLayout.HEIGHT } })
        // Ten distinct content hashes: no two cards are alike.
        assertEquals(10, cards.map { it.readBytes().contentHashCode() }.toSet().size)
        vm.deleteTable(added.last().id)
        assertEquals(before + 9, vm.uiState.value.tables.size)
    }

    /** A store newly registered against the stand-ins, set up and with its QR id, given to [body]. */
    private fun newStore(body: (server: stubs.Stubs, vm: PosViewModel) -> Unit) {
        val server = stubs.Stubs.start(0)
        // Keeps each property's earlier value, or null, for the finally block to restore.
        val before = server.settings().mapValues { (k, v) -> System.setProperty(k, v) }
        try {
            val vm = PosViewModel()
            vm.registerStore("Cafe Tables", "guest${System.nanoTime()}@cafe.test", "secret-pass", "1234")
            waitFor("the setup wizard") { vm.uiState.value.authMode == AuthMode.SETUP_WIZARD }
            vm.finishSetup("99887766", "", "Muscat")
            waitFor("the catalog") { vm.uiState.value.rawItems.isNotEmpty() && vm.uiState.value.tables.isNotEmpty() }
            vm.ensureQrId()
            body(server, vm)
        } finally {
            server.stop()
            before.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }
    }

    @Test
    fun `a guest's order in the cloud goes on its table's bill once when accepted, a rejected one leaves the bill alone`() {
        newStore { server, vm ->
            val requests = "${server.settings().getValue("rpos.dbBase")}/qr/${vm.uiState.value.qrId}/requests/main"
            vm.addTable("Patio", 2, "")
            val table = vm.uiState.value.tables.last()
            val (tea, cake) = vm.uiState.value.rawItems.take(2)
            // One guest request as JSON: type order, the table, a new status, the note "no sugar"
            // and one item id with its quantity.
            fun order(itemId: String, qty: Int) = JSONObject().put("type", "order").put("tableId", table.id)
                .put("createdAt", System.currentTimeMillis()).put("status", "new").put("note", "no sugar")
                .put("items", JSONArray().put(JSONObject().put("id", itemId).put("qty", qty))).toString()
            http("PUT", "$requests/g1.json", order(tea.id, 2))
            http("PUT", "$requests/g2.json", order(cake.id, 1))
            waitFor("the guest requests") { vm.uiState.value.tableRequests.map { it.id }.toSet() == setOf("g1", "g2") }
            // Sorted by id so that g1 and g2 are destructured in a known order.
            val (g1, g2) = vm.uiState.value.tableRequests.sortedBy { it.id }

            // A rejected request puts nothing on the table's bill.
            vm.rejectTableOrder(g2)
            assertEquals(null, vm.uiState.value.tableOrders[table.id])
            vm.acceptTableOrder(g1)
            // Accepting g1 twice must leave one bill line, tea × 2, not two.
            vm.acceptTableOrder(g1)
            val bill = vm.uiState.value.tableOrders.getValue(table.id)
            // Accepting a request also selects its table.
            assertEquals(table.id, vm.uiState.value.selectedTable?.id)
            assertEquals(listOf(Triple(tea.id, 2, "no sugar")), bill.map { Triple(it.menuItem.id, it.quantity, it.notes) })
            waitFor("the answers in the cloud") {
                // The answers are written back as each request's status.
                http("GET", "$requests/g1/status.json") == "\"accepted\"" && http("GET", "$requests/g2/status.json") == "\"rejected\""
            }
            Thread.sleep(3_500) // a later poll lists them answered: they stay off the list
            assertTrue(vm.uiState.value.tableRequests.isEmpty())
        }
    }

    @Test
    fun `an offer saved or deleted reaches the guests' menu at once`() {
        newStore { server, vm ->
            val menu = "${server.settings().getValue("rpos.dbBase")}/qr/${vm.uiState.value.qrId}/menu"
            // A missing node reads as the JSON text null, so the wait lasts until the menu has
            // been published.
            waitFor("the guests' menu") { http("GET", "$menu.json") != "null" }
            val offers = "$menu/offers.json"
            // newOfferId supplies the id; the offer is priced at 4.5.
            val offer = Offer(vm.newOfferId(), "Pizza Night Duo", price = 4.5)
            vm.saveOffer(offer)
            waitFor("the offer in the guests' menu") { offer.id in http("GET", offers) }
            vm.deleteOffer(offer.id)
            waitFor("the offer gone from it") { offer.id !in http("GET", offers) }
        }
    }

    @Test
    fun `a ticket the kitchen marks ready raises the waiter's ready alert, not the kitchen's`() {
        val probe = till()
        // tea is the first item, and cake the first item from a different category; first throws
        // if every item shares one category.
        val (tea, cake) = probe.uiState.value.rawItems.let { items -> items.first() to items.first { it.categoryId != items.first().categoryId } }
        // The cook covers only tea's category, so the kitchen ticket should list tea alone.
        val cook = StaffMember("k1", "Cook", "", StaffRole.KITCHEN, "5151", kitchenCats = setOf(tea.categoryId))
        val waiter = till(staff = listOf(cook))
        waiter.selectTable(waiter.uiState.value.tables.first())
        waiter.addToCart(waiter.uiState.value.allMenuItems.first { it.id == tea.id })
        waiter.addToCart(waiter.uiState.value.allMenuItems.first { it.id == cake.id })
        waiter.createActiveKotOrder()
        val orderId = waiter.uiState.value.activeEditingOrderId!!

        // A second till on the waiter's store e-mail, with the same cook on its staff.
        val kitchen = till(waiter.uiState.value.savedEmail, listOf(cook))
        kitchen.setPinInput("5151")
        kitchen.submitPin()
        // The cook's PIN makes the kitchen role active on that till.
        assertEquals(StaffRole.KITCHEN.label, kitchen.uiState.value.activeStaff.role)
        val ticket = kitchen.kitchenTickets(kitchen.uiState.value).single { it.id == orderId }
        assertEquals(listOf(tea.name), ticket.itemsList.map { it.name })
        // Marks the whole order ready from the kitchen till.
        kitchen.setKotReady(orderId, true)

        // The orders sync (SyncTest) brings the kitchen's change to the waiter's terminal.
        waiter._uiState.update { it.copy(ordersList = kitchen.uiState.value.ordersList) }
        waitFor("the ready alert") { waiter.uiState.value.readyAlerts == listOf(orderId) }
        // The kitchen that marked the ticket gets no alert of its own.
        assertTrue(kitchen.uiState.value.readyAlerts.isEmpty())
        waiter.dismissReadyAlert(orderId)
        assertTrue(waiter.uiState.value.readyAlerts.isEmpty())
    }

    @Test
    fun `an order first seen already ready raises no alert, and a reset clears the alerts`() {
        val vm = till()
        // Writes a single order with the given status into the state, then waits for the Swing
        // thread.
        fun show(status: String) {
            val order = OrderRecord(
                id = "r1", source = "Takeaway", itemsSummary = "1x Tea", totalAmount = "OMR 0.500",
                paymentMode = "", isPaid = false, statusText = status, timeAgo = "", createdAt = 1_000,
            )
            vm._uiState.update { it.copy(ordersList = listOf(order)) }
            // Returns only after the Swing event queue has run everything posted before it, so
            // work the state change placed on that thread is done before the checks.
            SwingUtilities.invokeAndWait {}
        }
        // An order that first appears already Ready raises no alert.
        show("Ready")
        assertTrue(vm.uiState.value.readyAlerts.isEmpty())
        show("Preparing")
        // Going from Preparing to Ready raises one alert for r1.
        show("Ready")
        assertEquals(listOf("r1"), vm.uiState.value.readyAlerts)
        // A reset at 2,000 comes after the order's createdAt of 1,000 and empties the alerts.
        vm.applyDataReset(2_000, "orders", true)
        SwingUtilities.invokeAndWait {}
        assertTrue(vm.uiState.value.readyAlerts.isEmpty())
    }

    /**
     * Sends one request: a body, if given, is written before inputStream is read, and reading it
     * returns the response text or throws IOException on an error status.
     */
    private fun http(method: String, url: String, body: String? = null): String {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        return conn.inputStream.bufferedReader().use { it.readText() }
    }
}
