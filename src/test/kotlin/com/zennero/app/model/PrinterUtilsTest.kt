/*
 * Checks PrinterUtils in four areas. It parses host:port addresses, writes Takeaway on tickets
 * that have no table, and sweeps the local network for port 9100. Its speed test refuses addresses
 * that are not IP printers.
 */
package com.zennero.app.model

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PrinterUtilsTest {
    @Test
    fun `printer addresses parse to host and port, 9100 by default`() {
        // With no port given, 9100 is used.
        assertEquals("10.0.0.5" to 9100, PrinterUtils.hostPort("10.0.0.5"))
        // Spaces around the host and the port are trimmed.
        assertEquals("h" to 9101, PrinterUtils.hostPort(" h : 9101 "))
        // A non-numeric port gives null.
        assertNull(PrinterUtils.hostPort("h:port"))
        // An address with several colons gives null.
        assertNull(PrinterUtils.hostPort("fe80::1"))
        // Normalizing trims the address and appends the default port.
        assertEquals("10.0.0.5:9100", PrinterUtils.normalizeAddress(" 10.0.0.5 "))
    }

    @Test
    fun `a bill and a kitchen ticket with no table read Takeaway`() {
        val items = listOf(OrderItem(MenuItem("1", "Tea", "c", 0.5), 2))
        val bill = PrinterUtils.generateInvoiceText("#ORD-15", "", items, 1.0, 0.0, 0.0, 1.0)
        val kot = PrinterUtils.generateKotText("#ORD-15", "", "Kitchen", items)
        // The ticket text is passed as the failure message.
        for (ticket in listOf(bill, kot)) assertTrue("Takeaway" in ticket && "Table" !in ticket, ticket)
    }

    @Test
    fun `the LAN sweep finds a printer listening on 9100`() {
        // The tests' scanNets setting keeps the sweep on 127.0.0.x; .77 leaves 127.0.0.1:9100 to a printer stand-in.
        ServerSocket(9100, 50, InetAddress.getByName("127.0.0.77")).use {
            assertTrue("127.0.0.77:9100" in PrinterUtils.scanLocalNetwork())
        }
    }

    @Test
    fun `the speed test turns away printers that are not on TCP`() {
        val hint = "The speed test is for IP printers (address like 192.168.1.50:9100)."
        // None of these is a host:port address, so each gets the hint. The progress callback is
        // left empty.
        for (address in listOf("WIN:Receipt", "USB001", "a:b:c"))
            assertEquals(hint, PrinterUtils.speedTest(address) {})
    }
}
