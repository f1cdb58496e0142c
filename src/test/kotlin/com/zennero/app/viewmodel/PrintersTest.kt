/*
 * Tests printer handling and what reaches a printer's socket. PrinterStub listens on a free
 * loopback port and records each job as a file; one test uses its own ServerSocket instead, which
 * cuts a connection part-way. Printers saved through PosViewModel are read back by a second view
 * model to show they persist, then status-checked, test-printed and deleted, with callbacks polled
 * through waitFor. The last test picks, saves and deletes invoice designs and sets a branch's own
 * design, comparing rendered receipt heights.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.Branch
import com.zennero.app.data.BranchCodec
import com.zennero.app.data.LocalStore
import com.zennero.app.model.InvoiceDesigns
import com.zennero.app.model.MenuItem
import com.zennero.app.model.MonoImage
import com.zennero.app.model.OrderItem
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.model.ReceiptInfo
import com.zennero.app.model.ReceiptLayout
import com.zennero.app.model.ReceiptRenderer
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import stubs.PrinterStub

/** Printers in Settings and what reaches them: a stand-in printer on a free loopback port. */
class PrintersTest {
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /**
     * Port 0 lets the stub take any free port; jobs go into a new temp dir.
     */
    private fun printerStub() = PrinterStub.start(0, Files.createTempDirectory("rpos-printer").toFile())

    /**
     * The bill has two teas at 0.5, so its subtotal and grand total are 1.0; only the design
     * changes between calls.
     */
    private fun bill(design: com.zennero.app.model.InvoiceDesign) = ReceiptInfo(
        "#ORD-270101-000004", "3", listOf(OrderItem(MenuItem("1", "Tea", "c", 0.5), 2)),
        subtotal = 1.0, grandTotal = 1.0, design = design,
    )

    @Test
    fun `a receipt reaches the printer as ESC-POS raster bytes, an unreachable one reports failure`() {
        val stub = printerStub()
        // The receipt is rendered 576 dots wide, and assertNotNull returns the image as non-null.
        val img = assertNotNull(ReceiptRenderer.render(576) { ReceiptLayout.drawInvoice(it, bill(InvoiceDesigns.CLASSIC)) })
        assertTrue(PrinterUtils.sendRasterPrintData("127.0.0.1:${stub.port}", img))
        waitFor("the job") { stub.jobs().size == 1 }
        val job = stub.jobs().single().readBytes()
        // Reset, then GS v 0 blocks 72 bytes (576 dots) wide, then feed and cut.
        assertContentEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x32, 0x1D, 0x76, 0x30, 0x00, 72, 0), job.copyOf(10))
        assertContentEquals(byteArrayOf(0x1D, 0x56, 0x41, 0x00), job.copyOfRange(job.size - 4, job.size))
        val blocks = (img.height + 63) / 64
        // Worked example: a 100-row image gives (100 + 63) / 64 = 2 blocks and a length of 8 + 16
        // + 7200 = 7224 bytes.
        assertEquals(8 + blocks * 8 + 72 * img.height, job.size)
        stub.stop()
        // Port 9 is closed on loopback (and outside the range a freed test port could be reused from).
        assertFalse(PrinterUtils.sendRasterPrintData("127.0.0.1:9", img))
    }

    @Test
    fun `a picture job cut off part-way is not sent twice while another printer's job retries`() {
        // This socket plays a printer that accepts a connection and then resets it on command.
        val printer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val connected = CountDownLatch(1)
        val cut = CountDownLatch(1)
        val connections = AtomicInteger()
        // For each connection it counts it, signals, waits for cut, then closes with SO_LINGER 0,
        // which resets the connection so the sender's writes fail part-way.
        thread(isDaemon = true) {
            while (true) {
                val socket = try { printer.accept() } catch (_: Exception) { break }
                connections.incrementAndGet()
                connected.countDown()
                cut.await()
                socket.setSoLinger(true, 0)
                socket.close()
            }
        }
        // A tall blank image, 576 x 8000, makes a long job.
        val img = MonoImage(576, 8000, BooleanArray(576 * 8000))
        var sent: Boolean? = null
        // sent is written on the job thread and read only after join.
        val job = thread { sent = PrinterUtils.sendRasterPrintData("127.0.0.1:${printer.localPort}", img) }
        assertTrue(connected.await(10, TimeUnit.SECONDS))
        // The pause lets data start flowing before the second job begins.
        Thread.sleep(200)
        // While the first job is sending, a job for a printer that is off starts its attempts.
        val other = thread { PrinterUtils.sendRasterPrintData("127.0.0.1:9", img) }
        Thread.sleep(300)
        cut.countDown()
        job.join(15_000)
        // The job reports failure after a single connection, so it was not sent again while the
        // job for port 9 kept trying.
        assertEquals(false, sent)
        assertEquals(1, connections.get())
        other.join()
        printer.close()
    }

    @Test
    fun `a printer is saved with its routing, checked, test-printed and removed`() {
        val stub = printerStub()
        val vm = PosViewModel()
        // All printers are removed first so the store holds only the one saved here.
        vm.uiState.value.printersList.forEach { vm.removePrinter(it.id) }
        val kitchen = PrinterConfig(
            "p1", "Kitchen", "LAN", "127.0.0.1:${stub.port}", "Kitchen",
            assignedCategories = listOf("Drinks › Hot"), phoneWaiters = listOf("Ann"), helperAddress = "",
        )
        // The spaces around the host and port are stripped when saving, so the read-back equals
        // kitchen.
        vm.savePrinter(kitchen.copy(address = " 127.0.0.1 : ${stub.port} "))
        // Another start of the program reads it back, address normalised, routing intact.
        assertEquals(listOf(kitchen), PosViewModel().uiState.value.printersList)

        var counts: Pair<Int, Int>? = null
        vm.checkAllPrintersStatus { online, total -> counts = online to total }
        // The callback gives online and total counts; 1 to 1 means the stub answered.
        waitFor("the status check") { counts == 1 to 1 }
        var tested: Boolean? = null
        vm.testPrinter(kitchen) { tested = it }
        waitFor("the test print") { tested == true }
        // The test page is found by its ASCII text inside a recorded job.
        waitFor("the test page") { stub.jobs().any { "TEST PAGE PRINTED OK" in it.readText(Charsets.US_ASCII) } }

        stub.stop()
        val gone = kitchen.copy(address = "127.0.0.1:9")
        // Saving with the same id replaces the address with the closed port 9.
        vm.savePrinter(gone)
        vm.testPrinter(gone) { tested = it }
        waitFor("the failed test print") { tested == false }
        vm.checkAllPrintersStatus { online, total -> counts = online to total }
        waitFor("the second status check") { counts == 0 to 1 }
        // The failed status check also marks the saved printer offline.
        assertFalse(vm.uiState.value.printersList.single().isOnline)

        var deleted: Boolean? = null
        vm.deletePrinter(gone) { deleted = it }
        // The callback has run by the time deletePrinter returns; the second delete finds nothing
        // and reports false.
        assertEquals(true, deleted)
        vm.deletePrinter(gone) { deleted = it }
        assertEquals(false, deleted)
        assertEquals(emptyList(), PosViewModel().uiState.value.printersList)
    }

    @Test
    fun `the chosen invoice design, or a branch's own, shapes the next receipt`() {
        // One branch, b1, is stored in the config so a branch design can be set for it.
        LocalStore.updateConfig(mapOf("branches" to BranchCodec.encode(listOf(Branch("b1", "Souq", "souq", "pw", "")))))
        val vm = PosViewModel()
        vm.selectInvoiceDesign(InvoiceDesigns.CLASSIC.id)
        // Renders the bill with whatever design is active now.
        fun rendered() = assertNotNull(ReceiptRenderer.render(576) { ReceiptLayout.drawInvoice(it, bill(vm.uiState.value.activeInvoiceDesign)) })
        val classic = rendered()
        // saveInvoiceDesign returns the saved design, whose id is then selected.
        val mine = vm.saveInvoiceDesign(InvoiceDesigns.CLASSIC.copy(name = "Tall", nameSize = 90f, totalStyle = "box"))
        vm.selectInvoiceDesign(mine.id)
        // A larger name size and a boxed total change the receipt's height.
        assertNotEquals(classic.height, rendered().height)
        // A restarted view model comes back with the same selected design.
        assertEquals(mine, PosViewModel().uiState.value.activeInvoiceDesign)

        // On the branch's device its own design wins over the store's.
        vm.setBranchInvoiceDesign("b1", InvoiceDesigns.COMPACT.id)
        assertEquals(InvoiceDesigns.COMPACT, PosViewModel().uiState.value.copy(branchId = "b1").activeInvoiceDesign)
        vm.deleteInvoiceDesign(mine.id)
        // After the selected design is deleted, the store falls back to CLASSIC.
        assertEquals(InvoiceDesigns.CLASSIC, PosViewModel().uiState.value.activeInvoiceDesign)
    }
}
