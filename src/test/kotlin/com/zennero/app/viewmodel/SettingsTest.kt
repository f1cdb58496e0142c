package com.zennero.app.viewmodel

import com.zennero.app.data.Branch
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.Perm
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.model.AuthMode
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Settings tab's jobs through PosViewModel: profile, bill screen, staff and branches. */
class SettingsTest {
    companion object {
        private lateinit var cloud: stubs.Stubs
        /** The previous test's till: stopped, so its settings sync leaves the shared config to the next store. */
        private var last: PosViewModel? = null

        @JvmStatic @BeforeAll
        fun startStandIns() {
            // Port 0 picks a free port, and every entry of the stub's settings is set as a system
            // property.
            cloud = stubs.Stubs.start(0).also { it.settings().forEach(System::setProperty) }
        }

        @JvmStatic @AfterAll
        fun stopStandIns() = cloud.stop()
    }

    /** Asks [ask] again until it answers true or 15 s pass. */
    private fun eventually(what: String, ask: ((Boolean) -> Unit) -> Unit) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Reset on each round so that an answer from an earlier ask is not read.
            var answer: Boolean? = null
            ask { answer = it }
            // Waits for the callback's answer and gives up on this round at the deadline. A false
            // answer, or none at all, falls through to a retry.
            while (answer == null && System.currentTimeMillis() < end) Thread.sleep(50)
            if (answer == true) return
            // If the deadline has passed without a true answer, throws IllegalStateException
            // naming what was awaited.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(200)
        }
    }

    /** Stops [vm]'s loops and waits for them: a stopped till's settings sync can't write into the next store's config. */
    private fun stop(vm: PosViewModel?) = vm?.viewModelScope?.coroutineContext?.get(Job)?.let { runBlocking { it.cancelAndJoin() } }

    /** What a restart shows: a new till on this device's config, stopped again at once. */
    private fun restarted(): PosUiState = PosViewModel().also(::stop).uiState.value

    private fun newStore(): Pair<PosViewModel, String> {
        val email = "settings${System.nanoTime()}@cafe.test"
        // The previous till is stopped before the new one is built.
        stop(last)
        val vm = PosViewModel().also { last = it }
        vm.registerStore("Cafe Test", email, "secret-pass", "1234")
        // registerStore completes asynchronously, so the wizard step is awaited before finishSetup
        // is called.
        eventually("the setup wizard") { done -> done(vm.uiState.value.authMode == AuthMode.SETUP_WIZARD) }
        vm.finishSetup("99887766", "", "Muscat")
        return vm to email
    }

    @Test
    fun `the profile survives a restart and reaches the store's cloud config`() {
        val (vm, email) = newStore()
        val profile = RestaurantProfile(
            "Blue Lagoon", "اللاجون", "Seeb", "24556677", email, "secret-pass", "4321", "OM123", "5", "Way 12", "Come again",
        )
        // Null means saved. A failure returns its message, as the checks at the end show.
        assertNull(vm.saveRestaurantProfile(profile))

        val s = restarted()
        assertEquals("Blue Lagoon", s.restaurantName)
        assertEquals("اللاجون", s.restaurantNameAr)
        // The PIN from the profile, 4321, replaces the 1234 given at registration.
        assertEquals(listOf("Seeb", "24556677", "OM123", "Way 12", "Come again", "4321"),
            listOf(s.branchName, s.contactPhone, s.vatId, s.fullAddress, s.receiptFooterNote, s.savedPin))
        // Tax entered as the text "5" is stored as 5.0.
        assertEquals(5.0, s.taxPercentage)
        eventually("the cloud config") { done ->
            FirebaseManager.verifyStoreLogin(email, "secret-pass") { ok, data -> done(ok && data?.get("restaurantName") == "Blue Lagoon") }
        }
        // A name made of only a space counts as empty. Tax text that is not a number is refused.
        assertEquals("Enter the restaurant name", vm.saveRestaurantProfile(profile.copy(name = " ")))
        assertEquals("Enter the tax as a number", vm.saveRestaurantProfile(profile.copy(taxPercent = "five")))
    }

    @Test
    fun `bill screen choices survive a restart`() {
        val (vm, _) = newStore()
        vm.setPayButtonVisible("card", false)
        vm.setPinRequired("reports", false)
        vm.setPrintBillOnPay(false)
        // Notes are trimmed, blanks are dropped, and repeats after trimming are kept once. That
        // leaves "Less ice" and "No nuts" in their first order.
        vm.setQuickNotes(listOf(" Less ice ", "", "Less ice", "No nuts"))
        val s = restarted()
        assertTrue("card" in s.hiddenPayButtons)
        assertTrue("reports" in s.pinOff)
        assertFalse(s.printBillOnPay)
        assertEquals(listOf("Less ice", "No nuts"), s.quickNotes)
    }

    @Test
    fun `a new staff member's PIN opens the till with that member's permissions`() {
        val (vm, _) = newStore()
        val sara = StaffMember("", "Sara", "", StaffRole.CASHIER, "5678", perms = setOf(Perm.DISCOUNT.key))
        assertNull(vm.saveStaff(sara))
        // Locking the till and entering Sara's PIN signs her in, so perms comes from her saved
        // permissions, not the owner's: discount is on and quick pay is off.
        vm.lockTerminal()
        vm.setPinInput("5678")
        vm.submitPin()
        val s = vm.uiState.value
        assertTrue(s.isAuthenticated)
        assertEquals("Sara", s.activeStaff.name)
        assertTrue(s.perms.discount)
        assertFalse(s.perms.quickPay)
    }

    @Test
    fun `staff and branches without a name, or with a PIN or login already in use, are refused`() {
        val (vm, _) = newStore()
        assertNull(vm.saveStaff(StaffMember("", "Ali", "", StaffRole.WAITER, "1111")))
        assertEquals("Enter the name", vm.saveStaff(StaffMember("", " ", "", StaffRole.WAITER, "2222")))
        assertEquals("This PIN is already in use", vm.saveStaff(StaffMember("", "Omar", "", StaffRole.WAITER, "1111")))
        // The owner's 1234 from registration counts as a PIN in use, just as Ali's 1111 does.
        assertEquals("This PIN is already in use", vm.saveStaff(StaffMember("", "Omar", "", StaffRole.WAITER, "1234")))
        assertEquals(listOf("Ali"), vm.uiState.value.staffMembers.map { it.name })

        val login = "seeb${System.nanoTime()}"
        assertNull(vm.saveBranch(Branch("", "Seeb", login, "pw", "")))
        assertEquals("Enter the branch name", vm.saveBranch(Branch("", "", "other", "pw", "")))
        // Login ids are compared without regard to case, so the uppercased copy is refused.
        assertEquals("This login id is already in use", vm.saveBranch(Branch("", "Ruwi", login.uppercase(), "pw", "")))
    }

    @Test
    fun `a new branch's login reaches the cloud`() {
        val (vm, email) = newStore()
        val login = "seeb${System.nanoTime()}"
        assertNull(vm.saveBranch(Branch("", "Seeb", login, "branch-pass", "4455")))
        // Set inside the callback so that the last data answered can be checked after the wait.
        var seen: Map<String, String>? = null
        eventually("the branch login") { done ->
            FirebaseManager.verifyBranchLogin(login, "branch-pass") { ok, data -> seen = data; done(ok) }
        }
        assertNotNull(seen)
        // The cloud record links the login to this store's email, the branch name and the id the
        // till gave the branch.
        assertEquals(listOf(email, "Seeb", vm.uiState.value.branches.first { it.loginId == login }.id),
            listOf(seen!!["storeEmail"], seen!!["branchName"], seen!!["branchId"]))
    }
}
