/*
 * Checks order photos: with cameras enabled, paying a bill fetches a snapshot from CameraStub,
 * keeps it in the order-photos data dir and posts it to Telegram through the stub server. The stub
 * server stores uploads under its data dir by the token part before the colon and the chat id. The
 * test points the app at the stub server through the system properties the server reports, saves a
 * camera config, pays in cash, then polls for the upload, the kept copy and the send log. finally
 * restores the cam_ config keys, stops both stubs and restores the earlier property values.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.AppPaths
import com.zennero.app.data.CameraConfig
import com.zennero.app.data.CameraSettingsStore
import com.zennero.app.data.CameraSnapshot
import com.zennero.app.data.IpCamera
import com.zennero.app.data.LocalStore
import com.zennero.app.data.MailSettings
import com.zennero.app.data.SendLog
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderItem
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.update
import stubs.CameraStub
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Order photos: a paid bill takes the camera's picture, keeps it and sends it by Telegram. */
class OrderPhotosTest {
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    @Test
    fun `a paid bill's camera picture is kept and sent to Telegram`() {
        val server = stubs.Stubs.start(0)
        val camera = CameraStub(password = "cam-pass")
        // setProperty returns the previous value or null, so before maps each key to the value to
        // restore.
        val before = server.settings().mapValues { (k, v) -> System.setProperty(k, v) }
        // The current cam_ settings are kept so finally can write them back over the reset values.
        val saved = LocalStore.loadConfig().filterKeys { it.startsWith("cam_") }
        try {
            val cam = IpCamera("c1", "Till", ip = "127.0.0.1", port = camera.port, password = "cam-pass")
            val mail = MailSettings(botToken = "123456:ABCDEFGHIJKLMNOPQRSTUVWX", chatId = "777001")
            CameraSettingsStore.save(CameraConfig(enabled = true, cameras = listOf(cam), mail = mail))
            val photos = AppPaths.dataDir("order-photos")
            // The names already in the folder are recorded, so the new photo is the one file not
            // in this set.
            val had = photos.list().orEmpty().toSet()
            val vm = PosViewModel()
            waitFor("the till") { vm.uiState.value.tables.isNotEmpty() }
            // No printers are configured, so the payment has nothing to print to; the cart holds
            // one item priced 1.0.
            vm._uiState.update { it.copy(printersList = emptyList(), activeCart = listOf(OrderItem(MenuItem("m1", "Karak", "c1", 1.0)))) }
            vm.quickCashPayment()

            // The upload folder is the token part before the colon, then the chat id.
            val chat = File(server.dataDir, "telegram/123456/777001")
            waitFor("the photo on Telegram") { chat.list().orEmpty().any { it.endsWith(".jpg") } }
            val kept = photos.listFiles().orEmpty().filter { it.name !in had }.single()
            // The file name holds the order number, the button pressed (Cash), a number and the
            // camera's name (Till).
            assertTrue(Regex("""ORD-[\d-]+_Cash_\d+_Till\.jpg""").matches(kept.name), kept.name)
            // The kept photo and the uploaded one are byte for byte the same.
            assertContentEquals(kept.readBytes(), chat.listFiles()!!.single { it.name.endsWith(".jpg") }.readBytes())
            assertTrue(chat.listFiles()!!.single { it.name.endsWith("caption.txt") }.readText().contains("Button pressed: Cash"))
            // The send log entry may arrive after the upload, so it is polled until the expected
            // detail appears.
            waitFor("the send log") { SendLog.load().firstOrNull()?.detail == "1 picture(s) to Telegram ID 777001" }
            assertTrue(SendLog.load().first().ok)
        } finally {
            // In the map sum the right side wins, so keys saved before the test get their old
            // values back, and keys that were absent keep the reset values.
            LocalStore.updateConfig(mapOf("cam_enabled" to "0", "cam_list" to "[]", "cam_mail" to "{}") + saved)
            camera.stop()
            server.stop()
            before.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }
    }

    @Test
    fun `a wrong camera password is refused as such`() {
        val camera = CameraStub(password = "right")
        try {
            val e = assertFailsWith<IOException> {
                CameraSnapshot.fetch(IpCamera("c1", "Door", ip = "127.0.0.1", port = camera.port, password = "wrong"))
            }
            assertEquals("Wrong user name or password for the camera.", e.message)
            // A refused password means the camera served no picture.
            assertEquals(0, camera.pictures)
        } finally {
            camera.stop()
        }
    }
}
