/*
 * Drives PosViewModel's update check and install against the stub update feed. publish writes
 * version.json and an installer into the feed's data folder, and tillWithUpdate builds a fresh
 * view model that polls until the banner shows the expected version. The feed starts once for the
 * whole class, and its settings stay in system properties until stop restores them.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.AppUpdate
import com.zennero.app.data.PlatformHooks
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

/** Auto-update through PosViewModel against the update feed's stand-in. */
class AppUpdateTest {
    companion object {
        /**
         * Lazy, so the feed starts the first time start() reads it.
         */
        private val feed by lazy { stubs.Stubs.start(0) }
        /**
         * The earlier value of each property, null where it was unset.
         */
        private lateinit var before: Map<String, String?>

        @JvmStatic @BeforeAll
        fun start() {
            before = feed.settings().mapValues { (k, v) -> System.setProperty(k, v) }
        }

        @JvmStatic @AfterAll
        fun stop() {
            before.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
            feed.stop()
        }
    }

    /**
     * A known byte pattern, compared byte for byte after the download.
     */
    private val installer = ByteArray(200_000) { (it % 251).toByte() }

    /**
     * Polls every 50 ms and fails through check after 15 seconds.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /** Puts [latest] (and [minimum]) into the feed, its installer at [url] for every edition. */
    private fun publish(latest: String, minimum: String = "", url: String = "http://127.0.0.1:${feed.port}/updates/RPOS-Setup.exe") {
        // Files under updates are served at the /updates path that the default url points to.
        val dir = File(feed.dataDir, "updates").apply { mkdirs() }
        File(dir, "RPOS-Setup.exe").writeBytes(installer)
        // All three editions point at the same installer url.
        File(dir, "version.json").writeText(
            """{"latest":"$latest","minimum":"$minimum","notes":"Faster bills","windows":"$url","windows7":"$url","android":"$url"}""",
        )
    }

    /** A till that has asked the feed and holds the update it offers. */
    private fun tillWithUpdate(version: String): PosViewModel = PosViewModel().also { vm ->
        vm.checkForUpdate()
        // Each call makes its own view model, so an earlier banner cannot satisfy the wait.
        waitFor("the update banner") { vm.uiState.value.availableUpdate?.version == version }
    }

    @Test
    fun `a newer version raises the banner, a minimum above the running version makes it mandatory`() {
        publish("1.0.200")
        val vm = tillWithUpdate("1.0.200")
        // With no minimum, the update is offered but not required.
        assertFalse(vm.uiState.value.availableUpdate!!.required)
        publish("1.0.201", minimum = "1.0.127")
        // The test expects a minimum of 1.0.127 to lie above the running version, which makes the
        // update mandatory.
        assertEquals(true, tillWithUpdate("1.0.201").uiState.value.availableUpdate?.required)
    }

    @Test
    fun `the installer downloads from the feed and goes to the platform's installer`() {
        // The current hook is kept so the finally block can put it back.
        val hook = PlatformHooks.installUpdate
        var handed: ByteArray? = null
        // Captures the downloaded bytes instead of running an installer, and returns null.
        PlatformHooks.installUpdate = { f -> handed = f.readBytes(); null }
        try {
            publish("1.0.300")
            val vm = tillWithUpdate("1.0.300")
            vm.installAvailableUpdate()
            waitFor("the hand-off") { handed != null }
            assertContentEquals(installer, handed)
            // Progress reaches 100 once the file has been handed off.
            assertEquals(100, vm.uiState.value.updateProgress)
        } finally {
            PlatformHooks.installUpdate = hook
        }
    }

    @Test
    fun `an installer on another host or scheme than the feed's is refused`() {
        publish("1.0.400", url = "http://localhost:${feed.port}/updates/RPOS-Setup.exe")
        val vm = tillWithUpdate("1.0.400")
        vm.installAvailableUpdate()
        waitFor("the refusal") { vm.uiState.value.snackBarMessage == "The update could not be downloaded" }
        // A refused download leaves no progress behind.
        assertNull(vm.uiState.value.updateProgress)

        // setProperty returns the previous feed url, which is restored in finally. With the feed
        // now on https at port 9, an http installer on the stub's port matches neither the feed's
        // scheme nor its port.
        val feedUrl = System.setProperty("rpos.updateUrl", "https://127.0.0.1:9/updates/version.json")
        try {
            val target = File(System.getProperty("java.io.tmpdir"), "rpos-refused-${System.nanoTime()}")
            assertFalse(AppUpdate.download("http://127.0.0.1:${feed.port}/updates/RPOS-Setup.exe", target) {})
            // A refused download creates no file.
            assertFalse(target.exists())
        } finally {
            System.setProperty("rpos.updateUrl", feedUrl)
        }
    }
}
