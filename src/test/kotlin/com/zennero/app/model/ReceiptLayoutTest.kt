/*
 * Checks ReceiptLayout, which draws invoices and kitchen tickets onto a ReceiptCanvas, and
 * ReceiptRenderer, which rasterizes that drawing. It also checks fullKotLines, which marks lines
 * as unchanged, new or cancelled against the last ticket, and the daily order numbering. Lines
 * records the drawn text so assertions can search it.
 */
package com.zennero.app.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class ReceiptLayoutTest {
    /** Keeps the text a layout draws; widths guessed as half the size per character. */
    private class Lines : ReceiptCanvas {
        val texts = mutableListOf<String>()
        /**
         * 576 dots wide; drawImage reports no height, so no logo takes space.
         */
        override val width = 576
        override fun textWidth(text: String, size: Float, bold: Boolean) = text.length * size * 0.5f
        override fun drawText(text: String, x: Float, baseline: Float, size: Float, bold: Boolean) { texts += text }
        override fun fillRect(x: Float, y: Float, w: Float, h: Float) {}
        override fun drawImage(path: String, centerX: Float, top: Float, maxW: Float, maxH: Float) = 0f
    }

    private fun line(id: String, name: String, price: Double, qty: Int) = OrderItem(MenuItem(id, name, "c", price), qty)

    @Test
    fun `the printed image holds the whole receipt when names wrap at their real width`() {
        // A name this long has to wrap several times on a 384-dot image.
        val info = ReceiptInfo("#ORD-261011-000009", "", listOf(line("1", "WWWWWW MMMMMM ".repeat(6), 0.5, 1)),
            subtotal = 0.5, grandTotal = 0.5, footerNote = "Thank you")
        var drawn = 0f
        // The draw lambda returns the height it used, which is kept to compare with the image.
        val img = assertNotNull(ReceiptRenderer.render(384) { c -> ReceiptLayout.drawInvoice(c, info).also { drawn = it } })
        assertTrue(img.height >= drawn.toInt(), "${img.height} < $drawn")
    }

    @Test
    fun `invoice nets returned lines and shows VAT only when charged`() {
        // The Tea line at -1 is a return against the earlier three teas.
        val items = listOf(line("1", "Tea", 0.5, 3), line("2", "Cake", 1.2, 1), line("1", "Tea", 0.5, -1))
        val taxed = Lines().also {
            ReceiptLayout.drawInvoice(it, ReceiptInfo("#ORD-261011-000007", "5", items,
                subtotal = 2.2, taxAmount = 0.11, grandTotal = 2.31, taxPercentage = 5.0))
        }.texts
        // Only the last segment of the order id is printed, and the table is printed as Table 5.
        assertTrue("Order ID: 000007" in taxed && "Table 5" in taxed)
        // The returned tea cancels one of three: one line of 2 for 1.000, no RETURN line.
        assertEquals(listOf("2", "1"), taxed.filter { it == "2" || it == "1" || it == "-1" })
        assertTrue("OMR 1.000" in taxed && taxed.none { it.startsWith("RETURN") })
        // The VAT label carries its rate, and amounts print to three decimals after OMR.
        assertTrue("VAT 5%" in taxed && "OMR 0.110" in taxed && "OMR 2.310" in taxed)

        val plain = Lines().also {
            // No tax, no table and only the three teas.
            ReceiptLayout.drawInvoice(it, ReceiptInfo("#ORD-261011-000008", "", items.take(1), subtotal = 1.5, grandTotal = 1.5))
        }.texts
        assertTrue("Takeaway" in plain && "TOTAL" in plain)
        // Without tax there is no Subtotal line and no VAT line.
        assertFalse("Subtotal" in plain || plain.any { it.startsWith("VAT") })
    }

    @Test
    fun `kot marks what is new and what was cancelled since the last ticket`() {
        val cart = listOf(line("1", "Tea", 0.5, 5), line("1", "Tea", 0.5, -1), line("2", "Cake", 1.2, 1))
        // The last ticket printed 3 teas under the lower-case key tea. Those 3 split into 2
        // unchanged and 1 cancelled, and 5 - 3 = 2 teas are new. Cake was never printed, so it is
        // new.
        val marked = fullKotLines(cart, mapOf("tea" to 3))
        assertEquals(
            listOf("Tea" to 2 to KotMark.NORMAL, "Tea" to -1 to KotMark.CANCELLED, "Tea" to 2 to KotMark.NEW, "Cake" to 1 to KotMark.NEW),
            marked.map { (it.first.menuItem.name to it.first.quantity) to it.second },
        )
        val kot = ReceiptInfo("#ORD-261011-000009", "Takeaway", cart, kotLines = marked)
        val texts = Lines().also { ReceiptLayout.drawKot(it, kot) }.texts
        // The cancelled tea prints as 1x Tea next to CANCELLED.
        assertTrue("ORDER UPDATED" in texts && "1x Tea" in texts && "CANCELLED" in texts)
        // One NEW marker each for the 2 new teas and for the cake.
        assertEquals(2, texts.count { it == "** NEW **" })
        // The same ticket goes to the printer as a 576-dot raster.
        val img = assertNotNull(ReceiptRenderer.render(576) { ReceiptLayout.drawKot(it, kot) })
        // At least one dot must be set, so the raster is not blank.
        assertTrue(img.width == 576 && img.dots.any { it })
    }

    @Test
    fun `daily order numbers count within each day and keep a stored number`() {
        // Numbering restarts with each day's six-digit part. Within a day the ids are taken in
        // sorted order, so a is 1 even though b comes first in the input. x, which lacks the
        // prefix, gets no number.
        assertEquals(
            mapOf("#ORD-270101-a" to "1", "#ORD-270101-b" to "2", "#ORD-270102-c" to "1"),
            dailyOrderNumbers(listOf("#ORD-270101-b", "#ORD-270101-a", "#ORD-270102-c", "x")),
        )
        OrderNumbers.remember("#ORD-270103-z", "41")
        // A remembered number wins over counting.
        assertEquals("41", dailyOrderNo("#ORD-270103-z", listOf("#ORD-270103-a")))
        // An id without the prefix gets an empty number.
        assertEquals("", dailyOrderNo("no-prefix", emptyList()))
    }
}
