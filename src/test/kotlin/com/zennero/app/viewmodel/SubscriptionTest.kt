/*
 * Checks PosViewModel's plans screen and the licence day count. The companion starts one server
 * for the class and sets its settings as system properties. It keeps what each System.setProperty
 * call returned, the earlier value or null, so stop() can restore or clear each property. db makes
 * a single raw HTTP call to the server's /db/<path>.json; the first test uses it to seed packages
 * and payment methods and to read the licence back. The second test needs no server and builds
 * PosUiState directly.
 */
package com.zennero.app.viewmodel

import com.zennero.app.model.AuthMode
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import java.net.HttpURLConnection
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Licence and plans through PosViewModel against the cloud stand-in. */
class SubscriptionTest {
    companion object {
        private val cloud by lazy { stubs.Stubs.start(0) }
        private lateinit var before: Map<String, String?>

        @JvmStatic @BeforeAll
        fun start() {
            before = cloud.settings().mapValues { (k, v) -> System.setProperty(k, v) }
        }

        @JvmStatic @AfterAll
        fun stop() {
            before.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
            cloud.stop()
        }
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /** One call to the cloud stand-in's database, as the platform's own tools would make it. */
    private fun db(path: String, method: String = "GET", body: String? = null): String {
        val c = URI("http://127.0.0.1:${cloud.port}/db/$path.json").toURL().openConnection() as HttpURLConnection
        c.requestMethod = method
        // A body turns on output and is written before inputStream is read, so the request carries
        // it.
        if (body != null) c.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        // Reading inputStream sends the request and returns the response body as text; an error
        // status makes HttpURLConnection throw IOException here.
        return c.inputStream.bufferedReader().use { it.readText() }
    }

    @Test
    fun `the platform's packages show in order and a payment request comes back with its status, the licence untouched`() {
        // Packages are ranked by order rather than by key: Monthly (1) comes before Yearly (2),
        // and Old, with active false, is left off the list awaited below.
        db(
            "platform/packages", "PUT",
            """{"y":{"name":"Yearly","price":120,"length":12,"order":2},
               "m":{"name":"Monthly","price":12,"length":1,"order":1},
               "o":{"name":"Old","price":5,"order":0,"active":false}}""",
        )
        db("platform/methods", "PUT", """{"b":{"name":"Bank Muscat","number":"0123"}}""")
        val email = "plans${System.nanoTime()}@cafe.test"
        val vm = PosViewModel()
        vm.registerStore("Cafe Plans", email, "secret-pass", "1234")
        waitFor("the setup wizard") { vm.uiState.value.authMode == AuthMode.SETUP_WIZARD }
        vm.finishSetup("99887766", "", "Muscat")

        vm.openPlans()
        waitFor("the packages") { vm.uiState.value.planPackages.map { it.name } == listOf("Monthly", "Yearly") }
        waitFor("the payment accounts") { vm.uiState.value.paymentMethods.isNotEmpty() }
        assertNull(vm.uiState.value.latestPayRequest)

        val s = vm.uiState.value
        // planPackages[1] is Yearly. The reference is sent with spaces around it and comes back
        // trimmed as TRX-42.
        vm.sendPayRequest(s.planPackages[1], s.paymentMethods[0], " TRX-42 ", "")
        waitFor("the request shown back") { vm.uiState.value.latestPayRequest != null }
        val r = vm.uiState.value.latestPayRequest!!
        // A price of 120 is shown with three decimals and its currency, and a new request starts
        // as pending.
        assertEquals(listOf("Yearly", "120.000 OMR", "Bank Muscat", "TRX-42", "pending"),
            listOf(r.packageName, r.amountText, r.methodName, r.reference, r.status))
        // The licence stays a trial: sending a payment request does not change the plan.
        assertEquals("trial", JSONObject(db("licenses/${email.replace(".", "_")}")).getString("plan"))
    }

    @Test
    fun `days left are whole days, rounded down`() {
        val now = 1_000_000_000_000L
        val hour = 60 * 60 * 1000L
        fun left(expiresAt: Long, checked: Boolean = true) =
            PosUiState(licenseChecked = checked, licenseExpiresAt = expiresAt).licenseDaysLeft(now)
        // Days are floored in both directions: 14 days minus 1 ms gives 13, 36 hours gives 1, one
        // hour gives 0, and one hour past expiry gives −1 rather than 0.
        assertEquals(listOf(14L, 13L, 1L, 0L, -1L), listOf(14 * 24 * hour, 14 * 24 * hour - 1, 36 * hour, hour, -hour).map { left(now + it) })
        // An expiry of 0 yields null, and so does a licence not yet checked.
        assertNull(left(0L))
        assertNull(left(now + hour, checked = false))
    }
}
