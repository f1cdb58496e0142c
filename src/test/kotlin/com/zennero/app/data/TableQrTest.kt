/*
 * Checks TableQr in two parts. It builds QR links for a table and for a menu link, with the base
 * taken from a system property. Its parseRequests turns a JSON object of guest requests, keyed by
 * request id, into table requests resolved against the menu, the tables and the offers. Stale,
 * empty and unknown requests are dropped, and item quantities are clamped.
 */
package com.zennero.app.data

import com.zennero.app.model.MenuItem
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals

class TableQrTest {
    @Test
    fun `table QR url takes its base from the qrOrderBase setting`() {
        // An empty branch gives the key main, and the space in the table id becomes "+".
        assertEquals("https://qr-order.example/order/?q=abc&b=main&t=t+1", TableQr.tableUrl("abc", TableQr.branchKey(""), "t 1"))
        // The rpos.qrOrderBase property replaces the default base. It is cleared in finally so
        // later tests see the default again.
        System.setProperty("rpos.qrOrderBase", "http://127.0.0.1:8790/qr/")
        try {
            // The dot in b.1 becomes an underscore, and menu links point at menu.html under the
            // base.
            assertEquals("http://127.0.0.1:8790/qr/menu.html?q=abc&b=b_1", TableQr.menuLinkUrl("abc", TableQr.branchKey("b.1")))
        } finally {
            System.clearProperty("rpos.qrOrderBase")
        }
    }

    @Test
    fun `incoming requests resolve against the menu and keep only usable orders`() {
        // Times are relative to now because a request's age decides whether it is kept.
        val now = System.currentTimeMillis()
        // r1 is a table order with one item that is not on the menu, and r2 is a menu-link order.
        // old is a call 13 hours back, and empty is an order with no items.
        val root = JSONObject()
            .put("r1", JSONObject().put("type", "order").put("tableId", "t5").put("createdAt", now)
                .put("items", listOf(mapOf("id" to "m1", "qty" to 2), mapOf("id" to "gone", "qty" to 1))))
            .put("r2", JSONObject().put("type", "order").put("tableId", TableQr.LINK_TABLE_ID).put("createdAt", now + 1)
                .put("note", "LINK|P|Sara|+968 9000|Street 1|no onion").put("items", listOf(mapOf("id" to "m1", "qty" to 1))))
            .put("old", JSONObject().put("type", "call").put("tableId", "t5").put("createdAt", now - 13 * 3600_000L))
            .put("empty", JSONObject().put("type", "order").put("tableId", "t5").put("createdAt", now))
        val menu = listOf(MenuItem("m1", "Tea", "c", 0.5))
        val table = RestaurantTable("t5", 5, "Patio", 4, TableStatus.AVAILABLE)
        // Only r1 and r2 survive, destructured in that order: old is too old and empty has no
        // lines.
        val (order, link) = TableQr.parseRequests(root, menu, listOf(table)).also { assertEquals(2, it.size) }
        // The table number is padded to two digits and the table name follows in parentheses.
        assertEquals("T-05 (Patio)", order.tableName)
        // The unknown item gone is dropped. The name and price come from the menu.
        assertEquals(listOf(TableRequestItem("m1", "Tea", 2, 0.5)), order.items)
        // The LINK note splits into type, name, phone, location and note. The phone loses its
        // spaces, and type P makes the title Pickup.
        assertEquals(listOf("Menu order · Pickup", "Sara", "+9689000", "Street 1", "P", "no onion"),
            listOf(link.tableName, link.customerName, link.customerPhone, link.customerLocation, link.linkType, link.note))
    }

    @Test
    fun `offer orders, bill and call requests, clamped and dropped lines, deleted tables`() {
        val now = System.currentTimeMillis()
        fun line(id: String, qty: Int) = mapOf("id" to id, "qty" to qty)
        // o is an offer order and b is a bill for a table that no longer exists. c is a call
        // already seen, big has one oversized line and one empty line, and x has an unknown type.
        val root = JSONObject()
            .put("o", JSONObject().put("type", "order").put("tableId", TableQr.OFFER_TABLE_ID).put("createdAt", now)
                .put("note", "OFFER|Ali|968-1|Souq|extra|spicy").put("items", listOf(line("offer:f1", 1))))
            .put("b", JSONObject().put("type", "bill").put("tableId", "gone").put("tableName", "Terrace 9").put("createdAt", now + 1)
                .put("items", listOf(line("m1", 1))))
            .put("c", JSONObject().put("type", "call").put("tableId", "t5").put("status", "seen").put("createdAt", now + 2))
            .put("big", JSONObject().put("type", "order").put("tableId", "t5").put("createdAt", now + 3)
                .put("items", listOf(line("m1", 80), line("m1", 0))))
            .put("x", JSONObject().put("type", "chat").put("tableId", "t5"))
        val menu = listOf(MenuItem("m1", "Tea", "c", 0.5))
        val table = RestaurantTable("t5", 5, "5", 4, TableStatus.AVAILABLE)
        val offer = Offer("f1", "Family Box", price = 7.5)
        // x, of type chat, is dropped, so four requests come back.
        val (o, b, c, big) = TableQr.parseRequests(root, menu, listOf(table), listOf(offer))
        // The offer id comes from the item id offer:f1. The phone drops its dash, and the fields
        // after the location stay joined as extra|spicy.
        assertEquals(listOf("Offer order", "f1", "Ali", "9681", "Souq", "extra|spicy"),
            listOf(o.tableName, o.offerId, o.customerName, o.customerPhone, o.customerLocation, o.note))
        // The total is the offer's price, not a menu sum.
        assertEquals(7.5, o.total)
        // The deleted table's name comes from the request itself. The bill carries no items even
        // though m1 is on the menu, and its status starts as NEW.
        assertEquals(Triple("Terrace 9", emptyList<TableRequestItem>(), TableQr.STATUS_NEW), Triple(b.tableName, b.items, b.status))
        // A table whose name is just its number shows only T-05. The stored status seen maps to
        // STATUS_SEEN.
        assertEquals("T-05" to TableQr.STATUS_SEEN, c.tableName to c.status)
        // Quantity 80 is clamped to 50 and the line with quantity 0 is dropped.
        assertEquals(listOf(TableRequestItem("m1", "Tea", 50, 0.5)), big.items)
    }
}
