/*
 * Runs several PosViewModel terminals of one store side by side and waits for orders, tables,
 * staff, resets and payments to reach one another through the server or the LAN hub. Each test
 * starts its own server through cloud, which can leave named settings unset so that path carries
 * nothing, and records earlier property values in before. Every test gets a fresh temporary data
 * root. terminal sets the desktop flag and registers a store only for the first terminal; later
 * ones use the store set up last. stop clears all view models, restarts the hub with empty
 * callbacks and resets every setting.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModelStore
import com.zennero.app.data.AppPaths
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LanSync
import com.zennero.app.data.PendingOrders
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.data.TableQr
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.TableStatus
import kotlinx.coroutines.flow.update
import java.io.File
import java.net.URI
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Terminals of one store in step: through the cloud stand-ins, through the LAN hub, backup, restore, delete. */
class SyncTest {
    /**
     * Holds every terminal that terminal() makes; models.clear() calls clear on each view model
     * when a test ends.
     */
    private val models = ViewModelStore()
    private var server: stubs.Stubs? = null
    private var before: Map<String, String?> = emptyMap()

    @BeforeTest
    fun freshData() {
        // A new temporary directory for each test, so data saved by one test is not read by the
        // next.
        AppPaths.dataRoot = Files.createTempDirectory("sync").toFile()
    }

    @AfterTest
    fun stop() {
        models.clear()
        FirebaseManager.stopListening()
        // Calls already on their way finish against the stand-ins before they go.
        Thread.sleep(1_500)
        // The hub stays open in this JVM: it serves nothing once its terminals are gone.
        LanSync.startHub({ emptyList() }, { "{}" }, { _, _ -> }, {})
        AppPaths.dataRoot = null
        server?.stop()
        // Each recorded property gets its earlier value back, or is cleared if it had none.
        before.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        PlatformHooks.isDesktop = false
    }

    /** The stand-ins, with the settings pointing at them (all but those named in [except]). */
    private fun cloud(vararg except: String): stubs.Stubs {
        val s = stubs.Stubs.start(0).also { server = it }
        // Excluded keys are dropped before anything is set, so those properties keep their current
        // value. before maps each key that was set to its old value, or to null.
        before = s.settings().filterKeys { it !in except }.mapValues { (k, v) -> System.setProperty(k, v) }
        return s
    }

    /** A terminal of the store set up last on this machine, or of a new store when [register]. */
    private fun terminal(register: Boolean = false, desktop: Boolean = true): PosViewModel {
        PlatformHooks.isDesktop = desktop
        val vm = PosViewModel()
        // A nanoTime key keeps every terminal in the store; a repeated key would replace the
        // earlier model.
        models.put("vm${System.nanoTime()}", vm)
        if (register) {
            val email = "sync${System.nanoTime()}@cafe.test"
            vm.registerStore("Sync Cafe", email, "secret-pass", "1234")
            // savedEmail changing to the new e-mail marks the registration as done before setup is
            // finished.
            waitFor("the new store") { vm.uiState.value.savedEmail == email }
            vm.finishSetup("99887766", "", "Muscat")
        }
        SwingUtilities.invokeAndWait {} // the sync it starts on the main thread has read the settings
        return vm
    }

    /**
     * An open, unpaid takeaway order; createdAt defaults to now, and tests pass older times to
     * place it before a reset marker.
     */
    private fun order(id: String, createdAt: Long = System.currentTimeMillis()) = OrderRecord(
        id = id, source = "Takeaway", itemsSummary = "1x Tea", totalAmount = "OMR 0.500",
        paymentMode = "", isPaid = false, statusText = "Open", timeAgo = "", createdAt = createdAt,
    )

    /**
     * Puts the order at the head of the list by writing _uiState directly, so only the sync's
     * handling of an order already in the list is tested.
     */
    private fun PosViewModel.save(o: OrderRecord) = _uiState.update { it.copy(ordersList = listOf(o) + it.ordersList) }

    private fun PosViewModel.has(id: String) = uiState.value.ordersList.any { it.id == id }

    private fun waitFor(what: String, cond: () -> Boolean) {
        // The limit here is 25 seconds with 100 ms between polls, longer than in the other test
        // classes, since each wait spans a full sync round.
        val end = System.currentTimeMillis() + 25_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(100)
        }
    }

    @Test
    fun `an order saved on one terminal reaches the other through the cloud`() {
        cloud()
        val a = terminal(register = true)
        val b = terminal()
        a.save(order("o-cloud"))
        waitFor("the order on the second terminal") { b.has("o-cloud") }
    }

    @Test
    fun `orders cross the LAN hub both ways, and one the hub lost for six polls is dropped`() {
        cloud("rpos.serverBase") // no order server: only the LAN carries them
        val hub = terminal(register = true, desktop = true)
        val phone = terminal(desktop = false)
        // The hub's order is ten minutes old (600,000 ms).
        hub.save(order("o-old", createdAt = System.currentTimeMillis() - 600_000))
        waitFor("the hub's order on the phone") { phone.has("o-old") }
        phone.save(order("o-phone"))
        waitFor("the phone's order on the hub") { hub.has("o-phone") }
        // Takes o-old off the hub's own list without any delete call, so the phone finds it
        // missing on its later polls.
        hub._uiState.update { s -> s.copy(ordersList = s.ordersList.filter { it.id != "o-old" }) }
        // Three seconds count as fewer than six polls, so the phone must still hold the order.
        Thread.sleep(3_000)
        assertTrue(phone.has("o-old"), "kept while missing for fewer than six polls")
        waitFor("the lost order to go") { !phone.has("o-old") }
        assertTrue(phone.has("o-phone"))
    }

    @Test
    fun `a terminal signing in on a fresh device takes the store's tables, and the server copy keeps them`() {
        val s = cloud()
        val a = terminal(register = true)
        a.addTable("Patio", 2, "")
        // Walks the server's data directory for the first store.json and returns its text, or an
        // empty string until one exists.
        val copy = { File(s.dataDir, "server").walk().firstOrNull { it.name == "store.json" }?.readText().orEmpty() }
        waitFor("the table on the server") { "Patio" in copy() }
        // After the view models are cleared and the data root moves to an empty directory, b
        // starts with nothing saved locally and must get Patio from the server.
        models.clear()
        AppPaths.dataRoot = Files.createTempDirectory("fresh").toFile()
        val b = terminal()
        waitFor("the store's tables") { b.uiState.value.tables.any { it.name == "Patio" } }
        waitFor("the new terminal's backup") { b.uiState.value.serverBackupMessage == "Backed up to the server" }
        // The new terminal's own backup must keep the table in the server copy rather than
        // overwrite it with an empty list.
        assertTrue("Patio" in copy())
    }

    @Test
    fun `a staff member added on one terminal appears on the other, not its language or cash drawer`() {
        val s = cloud()
        val a = terminal(register = true)
        val b = terminal()
        // Language and a cash-in of 2.0 are changed on a, next to the staff member, so the check
        // below can tell shared settings from local ones.
        a.setLanguage("Arabic")
        a.addCashIn(2.0, "", "")
        // saveStaff returns null when the staff member is saved.
        assertNull(a.saveStaff(StaffMember("", "Mona", "", StaffRole.WAITER, "5678")))
        waitFor("the staff member on the other terminal") { b.uiState.value.staffMembers.any { it.name == "Mona" } }
        // The cloud key is the store e-mail with each "." replaced by "_".
        val key = a.uiState.value.savedEmail.replace(".", "_")
        val shared = { URI("http://127.0.0.1:${s.port}/db/stores/$key/settings.json").toURL().readText() }
        waitFor("the store's settings in the cloud") { "Mona" in shared() }
        // The shared settings must contain neither language nor cashLogs; the settings text
        // doubles as the failure message.
        assertTrue("language" !in shared() && "cashLogs" !in shared(), shared())
    }

    @Test
    fun `a restore from the server brings the orders back`() {
        cloud()
        val a = terminal(register = true)
        a.save(order("o-backup"))
        waitFor("the backup") { a.uiState.value.serverBackupMessage == "Backed up to the server" }
        // Empties the orders on this terminal only, so the restore alone must bring o-backup back.
        a._uiState.update { it.copy(ordersList = emptyList()) }
        a.restoreFromServer()
        // The message counts restored orders, so one backed-up order reads "Restored 1 orders".
        waitFor("the restore") { a.uiState.value.serverBackupMessage == "Restored 1 orders" }
        assertTrue(a.has("o-backup"))
    }

    @Test
    fun `delete data clears the orders on both terminals`() {
        cloud()
        val a = terminal(register = true)
        val b = terminal()
        a.save(order("o-wipe"))
        waitFor("the order on both") { b.has("o-wipe") }
        // A sentinel that tells "callback not yet run" apart from the callback's null, which the
        // test expects on success.
        var result: String? = "none yet"
        // Only the orders data set is wiped.
        a.wipeData(setOf("orders")) { result = it }
        waitFor("the wipe") { result != "none yet" }
        assertNull(result)
        waitFor("the orders gone on both") { !a.has("o-wipe") && !b.has("o-wipe") }
    }

    @Test
    fun `a reset marker clears older orders once and keeps newer ones`() {
        cloud()
        val vm = terminal(register = true)
        vm.save(order("o-before", createdAt = 1_000))
        vm.save(order("o-after", createdAt = 3_000))
        // A marker at 2,000 removes o-before (created at 1,000) and keeps o-after (created at
        // 3,000).
        vm.applyDataReset(2_000, "orders", false)
        waitFor("the reset") { !vm.has("o-before") }
        assertTrue(vm.has("o-after"))
        // The cloud reports the same marker on every poll: seen once, it no longer clears anything.
        vm.save(order("o-late-copy", createdAt = 1_500))
        vm.applyDataReset(2_000, "orders", false)
        // Gives a second application time to act before the order is checked.
        Thread.sleep(500)
        assertTrue(vm.has("o-late-copy"))
    }

    @Test
    fun `an item another terminal adds to a served table shows here and stays through this terminal's next KOT`() {
        cloud()
        val a = terminal(register = true)
        val b = terminal()
        // The first three menu items with distinct names; destructuring throws if there are fewer
        // than three.
        val (tea, cake, juice) = a.uiState.value.allMenuItems.distinctBy { it.name }
        val table = a.uiState.value.tables.first()
        a.selectTable(table)
        a.addToCart(tea)
        a.createActiveKotOrder()
        // createActiveKotOrder records the new order's id as activeEditingOrderId.
        val id = a.uiState.value.activeEditingOrderId!!
        waitFor("the order on the second terminal") { b.has(id) }
        b.selectTable(table)
        b.addToCart(cake)
        b.createActiveKotOrder()
        // The order of the list matters: tea from this terminal, then cake added by b.
        waitFor("the added item on the first terminal") { a.uiState.value.activeCart.map { it.menuItem.name } == listOf(tea.name, cake.name) }
        a.addToCart(juice)
        a.createActiveKotOrder()
        // After a's next KOT the stored order holds all three lines, so b's cake is not dropped.
        assertEquals(listOf(tea.name, cake.name, juice.name), a.uiState.value.ordersList.first { it.id == id }.itemsList.map { it.name })
    }

    @Test
    fun `a table paid on another terminal leaves this terminal's bill and can't be paid here again`() {
        cloud()
        val a = terminal(register = true)
        val b = terminal()
        val table = a.uiState.value.tables.first()
        a.selectTable(table)
        a.addToCart(a.uiState.value.allMenuItems.first())
        a.createActiveKotOrder()
        val id = a.uiState.value.activeEditingOrderId!!
        waitFor("the order on the second terminal") { b.has(id) }
        b.selectTable(table)
        b.quickOnlinePayment()
        // The order counts as paid on a once it is no longer open there.
        waitFor("the paid order here") { a.uiState.value.ordersList.any { it.id == id && !it.isOpen } }
        waitFor("the bill cleared") { a.uiState.value.activeCart.isEmpty() && a.uiState.value.selectedTable == null }
        a.selectTable(table)
        // Selecting the table again after payment must not bring back the paid order's lines.
        assertTrue(a.uiState.value.activeCart.isEmpty(), "the paid order's lines stay out of the table's bill")
    }

    @Test
    fun `a replayed reset frees only the tables whose orders it removed and sends nothing to the cloud`() {
        val s = cloud()
        val vm = terminal(register = true)
        // The first two tables of the sample layout; destructuring throws if there are fewer.
        val (old, new) = vm.uiState.value.tables
        for (t in listOf(old, new)) {
            vm.selectTable(t)
            vm.addToCart(vm.uiState.value.allMenuItems.first())
            vm.createActiveKotOrder()
            // A 5 ms gap gives the two orders different createdAt values, so a marker between them
            // exists.
            Thread.sleep(5)
        }
        val key = vm.uiState.value.savedEmail.replace(".", "_")
        // Reads a table's status from the store's tableStatus node under its branch key; the value
        // comes back as a JSON string.
        val status = { t: String -> URI("http://127.0.0.1:${s.port}/db/stores/$key/tableStatus/${TableQr.branchKey(vm.uiState.value.branchId)}/$t/status.json").toURL().readText() }
        waitFor("both tables occupied in the cloud") { status(old.id) == "\"OCCUPIED\"" && status(new.id) == "\"OCCUPIED\"" }
        // With orders made at t and t + 5, the marker is t + 4: only the first table's order is
        // older, so only that table should be freed.
        vm.applyDataReset(vm.uiState.value.ordersList.maxOf { it.createdAt } - 1, "orders", false) // after the old table's order
        waitFor("the old table freed") { vm.uiState.value.tables.first { it.id == old.id }.status == TableStatus.AVAILABLE }
        assertEquals(TableStatus.OCCUPIED, vm.uiState.value.tables.first { it.id == new.id }.status)
        Thread.sleep(2_000)
        // Two seconds later the cloud must still show the first table OCCUPIED.
        assertEquals("\"OCCUPIED\"", status(old.id), "the replayed reset is no change of this terminal")
    }

    @Test
    fun `an order the server could not take goes out once the server answers`() {
        // Without rpos.serverBase the new order cannot go out and stays in PendingOrders.
        val s = cloud("rpos.serverBase")
        val a = terminal(register = true)
        a.save(order("o-later"))
        waitFor("the order to wait") { PendingOrders.all().any { it.id == "o-later" } }
        Thread.sleep(3_000)
        assertTrue(PendingOrders.all().any { it.id == "o-later" }, "kept while the server is away")
        // Sets rpos.serverBase now and adds its earlier value (null if unset) to before, so stop
        // clears or restores it.
        before = before + ("rpos.serverBase" to System.setProperty("rpos.serverBase", s.settings().getValue("rpos.serverBase")))
        // An empty PendingOrders queue means the order reached the server.
        waitFor("the delivery") { PendingOrders.count() == 0 }
        // A new terminal gets the order, which shows that it reached the server.
        val b = terminal()
        waitFor("the order on another terminal") { b.has("o-later") }
        assertEquals(0, PendingOrders.count())
    }
}
