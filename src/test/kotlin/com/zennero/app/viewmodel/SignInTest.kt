/*
 * Drives PosViewModel through store registration, password and PIN sign-in, locking, branch logins
 * and licence checks against one server that stubs.Stubs starts for the whole class. Its settings
 * are written into system properties before any test builds a view model. Each test makes its own
 * store under an e-mail made unique with System.nanoTime, so tests sharing that server do not meet
 * each other's licence or store nodes. View-model work that reaches the cloud finishes later, so
 * such assertions sit behind waitFor, while lock and PIN steps are checked at once.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.Branch
import com.zennero.app.data.FirebaseManager
import com.zennero.app.model.AuthMode
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Sign-in, registration, lock and licence through PosViewModel against the stand-ins. */
class SignInTest {
    companion object {
        private val server by lazy { stubs.Stubs.start(0) }

        @JvmStatic @BeforeAll
        fun start() = server.settings().forEach { (k, v) -> System.setProperty(k, v) }

        @JvmStatic @AfterAll
        fun stop() = server.stop()
    }

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000

    /**
     * Polls cond every 50 ms until it returns true; once 15 seconds have passed, check throws
     * IllegalStateException naming what, which fails the test. cond is evaluated before the
     * deadline, so a condition already true returns without sleeping.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /** The store's licence as the cloud holds it now (one read). */
    private fun cloudLicense(email: String): Map<String, String>? {
        // The listener can answer on another thread, so its value passes through a blocking queue;
        // a null licence is offered as an empty map because the queue refuses null.
        val read = LinkedBlockingQueue<Map<String, String>>()
        FirebaseManager.listenForLicense(email) { read.offer(it ?: emptyMap()) }
        // Waits up to 5 seconds for the first value and yields null if none came; stopListening
        // runs either way, so the next call sets up a new listener.
        return read.poll(5, TimeUnit.SECONDS).also { FirebaseManager.stopListening() }
    }

    /** A new store, registered and past its setup wizard. */
    private fun newStore(pin: String = "1234"): Pair<PosViewModel, String> {
        // The nanoTime suffix keeps every store's e-mail distinct, so a registration here never
        // finds a licence written by an earlier test.
        val email = "owner${System.nanoTime()}@cafe.test"
        val vm = PosViewModel()
        vm.registerStore("Cafe Test", email, "secret-pass", pin)
        // Registration ends in the setup wizard asynchronously; finishSetup is only called once
        // that mode is reached.
        waitFor("the setup wizard") { vm.uiState.value.authMode == AuthMode.SETUP_WIZARD }
        vm.finishSetup("99887766", "", "Muscat")
        // Checked without waiting: finishing setup must leave the terminal signed in straight
        // away.
        assertTrue(vm.uiState.value.isAuthenticated)
        return vm to email
    }

    /** Locks [vm]: [email] with [password] is refused. */
    private fun assertRefused(vm: PosViewModel, email: String, password: String) {
        // Locking leaves the terminal signed out, and dismissing the snack bar clears any earlier
        // message, so the wait below sees only the answer to this sign-in.
        vm.lockTerminal()
        vm.dismissSnackBar()
        vm.loginWithPassword(email, password)
        waitFor("the refusal") { vm.uiState.value.snackBarMessage != null }
        assertEquals("❌ Incorrect email or password", vm.uiState.value.snackBarMessage)
        assertFalse(vm.uiState.value.isAuthenticated)
    }

    /** Locks [vm] and signs in with the branch login [login] (password "seeb-pass"). */
    private fun signInAsBranch(vm: PosViewModel, login: String) {
        vm.lockTerminal()
        vm.dismissSnackBar()
        vm.loginWithPassword(login, "seeb-pass")
        // The branch login reaches the cloud through the outbox: sign in again until it has.
        waitFor("the branch sign-in") {
            val s = vm.uiState.value
            // A refusal shows as a snack-bar message while still signed out; each one is dismissed
            // and the sign-in sent again, until the state is authenticated or the 15-second limit
            // fails the test.
            if (!s.isAuthenticated && s.snackBarMessage != null) {
                vm.dismissSnackBar()
                vm.loginWithPassword(login, "seeb-pass")
            }
            s.isAuthenticated
        }
    }

    @Test
    fun `a new store gets its trial licence in the cloud`() {
        val (vm, email) = newStore()
        var license: Map<String, String>? = null
        // Each poll reads the licence afresh and keeps that read, so the assertions below use the
        // very map that satisfied the wait.
        waitFor("the trial licence") { cloudLicense(email).also { license = it }?.get("plan") == "trial" }
        // A trial made now must expire more than 13 days ahead, that is more than 13 × 86,400,000
        // = 1,123,200,000 ms past the current time.
        assertTrue(license!!.getValue("expiresAt").toLong() > System.currentTimeMillis() + 13 * day)
        assertEquals("true", license!!["active"])
        assertFalse(vm.uiState.value.isLicenseBlocked())
    }

    @Test
    fun `registering a store that already has a licence is refused and keeps its licence`() {
        val (_, email) = newStore()
        // Waiting for the trial first means before holds the licence the first registration wrote
        // rather than a missing node.
        waitFor("the trial licence") { cloudLicense(email)?.get("plan") == "trial" }
        val before = cloudLicense(email)!!.getValue("expiresAt")
        // A second view model registers the same e-mail again, with another store name, password
        // and PIN.
        val again = PosViewModel()
        again.registerStore("Cafe Again", email, "other-pass", "4321")
        waitFor("the refusal") { again.uiState.value.authErrorMessage != null }
        assertEquals("This e-mail already has a store: sign in instead", again.uiState.value.authErrorMessage)
        // An unchanged expiry shows that the refused registration wrote no new trial over the
        // existing one.
        assertEquals(before, cloudLicense(email)!!.getValue("expiresAt"))
    }

    @Test
    fun `e-mail and password sign in through the cloud, a wrong password does not`() {
        val (vm, email) = newStore()
        assertRefused(vm, email, "wrong-pass")

        vm.dismissSnackBar()
        vm.loginWithPassword(email, "secret-pass")
        // The snack-bar text is read right after, so the wait asks for both it and the signed-in
        // state.
        waitFor("the sign-in") { vm.uiState.value.isAuthenticated && vm.uiState.value.snackBarMessage != null }
        assertTrue(vm.uiState.value.snackBarMessage!!.startsWith("🔐 Cloud Login Success"))
        // The store e-mail with its own password signs in with the Owner role.
        assertEquals("Owner", vm.uiState.value.activeStaff.role)
    }

    @Test
    fun `lock asks for the PIN and only the right one opens`() {
        // A PIN other than the default 1234, so only the PIN given at registration opens the lock.
        val (vm, _) = newStore(pin = "4321")
        vm.lockTerminal()
        assertFalse(vm.uiState.value.isAuthenticated)
        assertEquals(AuthMode.LOGIN_PIN, vm.uiState.value.authMode)
        // PIN entry is checked without a wait: submitPin settles the result before it returns.
        vm.setPinInput("1111")
        vm.submitPin()
        assertFalse(vm.uiState.value.isAuthenticated)
        assertEquals("Wrong PIN", vm.uiState.value.authErrorMessage)
        vm.setPinInput("4321")
        vm.submitPin()
        assertTrue(vm.uiState.value.isAuthenticated)
    }

    @Test
    fun `an expired licence blocks the store at its next start`() {
        val (_, email) = newStore()
        // Writes the licence again with an expiry one day in the past (now − 86,400,000 ms).
        FirebaseManager.createTrialLicense(email, "Cafe Test", System.currentTimeMillis() - day)
        // A missing licence or expiresAt counts as Long.MAX_VALUE, which is never below the clock,
        // so the wait lasts until the expired value is read back.
        waitFor("the expired licence") {
            (cloudLicense(email)?.get("expiresAt")?.toLong() ?: Long.MAX_VALUE) < System.currentTimeMillis()
        }
        // A restart of the program on this device: the view model reads the licence again.
        val restarted = PosViewModel()
        waitFor("the block") { restarted.uiState.value.isLicenseBlocked() }
    }

    @Test
    fun `a store whose licence node is gone is blocked at its next check`() {
        val (_, email) = newStore()
        waitFor("the trial licence") { cloudLicense(email)?.get("plan") == "trial" }
        val c = URI("http://127.0.0.1:${server.port}/db/licenses/${email.replace(".", "_")}.json").toURL()
            .openConnection() as HttpURLConnection
        c.requestMethod = "DELETE"
        // Reading responseCode sends the request; 200 confirms the node is gone before a new view
        // model reads the licence.
        assertEquals(200, c.responseCode)
        val restarted = PosViewModel()
        waitFor("the block") { restarted.uiState.value.isLicenseBlocked() }
    }

    @Test
    fun `a branch login opens its store as that branch, and the owner signs back into the same store`() {
        val (vm, email) = newStore()
        val login = "seeb${System.nanoTime()}"
        // The branch is saved with an empty id; the view model assigns one, which is read back
        // from branches.single(). Its PIN 2468 is used further down.
        vm.saveBranch(Branch("", "Seeb", login, "seeb-pass", "2468"))
        val seeb = vm.uiState.value.branches.single()
        // Destructuring takes the first two items. priced gets a branch price one higher, and
        // hidden is saved with false, which the checks below show removes it from the branch's
        // menu.
        val (priced, hidden) = vm.uiState.value.rawItems
        vm.saveBranchItem(seeb.id, priced.copy(price = priced.price + 1), true)
        vm.saveBranchItem(seeb.id, hidden, false)
        signInAsBranch(vm, login)
        val s = vm.uiState.value
        // A branch sign-in keeps savedEmail as the store's e-mail while branchId, branchLoginId
        // and invoiceName switch to the branch.
        assertEquals(listOf(email, seeb.id, login, "Seeb"), listOf(s.savedEmail, s.branchId, s.branchLoginId, s.invoiceName))
        assertEquals(priced.price + 1, s.allMenuItems.single { it.id == priced.id }.price)
        assertTrue(s.allMenuItems.none { it.id == hidden.id })
        vm.lockTerminal()
        // The branch's PIN unlocks the terminal as a Cashier.
        vm.setPinInput("2468")
        vm.submitPin()
        assertEquals("Cashier", vm.uiState.value.activeStaff.role)

        vm.lockTerminal()
        vm.loginWithPassword(email, "secret-pass")
        waitFor("the owner's sign-in") { vm.uiState.value.isAuthenticated }
        val owner = vm.uiState.value
        // Back on the owner login the branch is cleared, the phone given in finishSetup returns
        // and the branch is still listed; an item priced p shows p again, not the branch's p + 1.
        assertEquals(listOf("", "99887766", "Seeb"), listOf(owner.branchId, owner.contactPhone, owner.branches.single().name))
        assertEquals(priced.price, owner.allMenuItems.single { it.id == priced.id }.price)
    }

    @Test
    fun `a branch device refuses the store e-mail with the branch password`() {
        val (vm, email) = newStore()
        val login = "seeb${System.nanoTime()}"
        vm.saveBranch(Branch("", "Seeb", login, "seeb-pass", "2468"))
        signInAsBranch(vm, login)
        // The branch password is refused for the store e-mail, and the device stays on the branch
        // login.
        assertRefused(vm, email, "seeb-pass")
        assertEquals(login, vm.uiState.value.branchLoginId)
        // The device goes back to the owner: the tests after this one share its config.
        vm.loginWithPassword(email, "secret-pass")
        waitFor("the owner's sign-in") { vm.uiState.value.isAuthenticated }
    }
}
