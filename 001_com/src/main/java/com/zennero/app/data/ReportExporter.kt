/*
 * Lays out several kinds of business report as PDF pages through SimplePdfWriter and writes each
 * to a timestamped file in AppPaths.reportsDir(), returning its absolute path. Each export builds
 * its own writer. All but the bill draw a maroon heading band. The longer reports then move a
 * vertical cursor down the page and start a new page when the next block would pass BOTTOM. Page
 * counts are final only at the end, so multi-page footers are drawn last by addressing each page
 * by index. Payment splits come from SalesReportCalculator, and the sales report uses the shared
 * helpers sectionTitle, drawTable and groupRow.
 */
package com.zennero.app.data

import com.zennero.app.data.SalesReportCalculator.PaymentGroup
import com.zennero.app.data.SalesReportCalculator.amountIn
import com.zennero.app.data.SalesReportCalculator.amountOf
import com.zennero.app.data.SalesReportCalculator.split
import com.zennero.app.model.MonoImage
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.formatWait
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Builds PDF reports (orders, bills, purchase orders, cash movements, sales/accounts) and saves them to the reports folder. */
object ReportExporter {

    // Page margins in points (A4 portrait)
    private const val LEFT = 40f
    /**
     * Coordinates grow downward from the page top, as the band at y 0 and the footer at y 817
     * show; full-width rows span RIGHT - LEFT = 515 points.
     */
    private const val RIGHT = 555f
    /**
     * Every page-break check compares the cursor plus the next block's height with this value,
     * leaving space below it for the footer line at 817.
     */
    private const val BOTTOM = 792f

    // Palette shared by every report
    private const val MAROON = 0x7A0E1F
    private const val TEXT = 0x1E293B
    private const val MUTED = 0x64748B
    /**
     * STRIPE shades alternate table rows; HEADER_BG fills header and total rows and also colours
     * subtitle text on the maroon band.
     */
    private const val STRIPE = 0xF8FAFC
    private const val HEADER_BG = 0xF1E4E6

    /**
     * After each cell the x cursor advances by width; alignRight draws the cell right-aligned 8
     * points inside its right edge.
     */
    private class Column(val title: String, val width: Float, val alignRight: Boolean = false)

    /**
     * Quantities stay as strings so a blank means none; it is shown as '-' and parsed by
     * purchaseOrderTotal.
     */
    data class PoRow(val name: String, val fridge: String, val box: String, val kilo: String, val notes: String)

    /**
     * Draws a six-column purchase order with numbered striped rows, a totals row and a closing
     * note, and returns the saved path; widths match titles by index and sum to 515, the full row
     * width.
     */
    fun exportPurchaseOrderPdf(storeName: String, branchName: String, rows: List<PoRow>): String {
        val pdf = SimplePdfWriter()
        /**
         * The cursor is held in a FloatRef so the nested header and newPage functions can move it;
         * y.v is the text baseline of the current row.
         */
        var y = FloatRef()
        val rowH = 20f
        val dateTimeFmt = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH)
        val titles = listOf("#", "Item", "Fridge", "Box", "Kilo", "Notes")
        val widths = listOf(30f, 165f, 58f, 58f, 58f, 146f)

        fun header() {
            // The band starts 13 points above the baseline so the 20-point row surrounds the
            // 9.5-point text.
            pdf.fillRect(LEFT, y.v - 13f, RIGHT - LEFT, rowH, HEADER_BG)
            var x = LEFT + 4f
            titles.forEachIndexed { i, t ->
                pdf.text(x, y.v, t, size = 9.5f, bold = true, color = MAROON)
                x += widths[i]
            }
            y.v += rowH
        }

        /**
         * Continuation pages have no band, so the cursor restarts at 50 and the column header is
         * redrawn before any row.
         */
        fun newPage() { pdf.newPage(); y.v = 50f; header() }

        pdf.newPage()
        // Maroon header band
        pdf.fillRect(0f, 0f, 595f, 78f, MAROON)
        pdf.text(LEFT, 34f, storeName.ifBlank { "RPOS Store" }, size = 18f, bold = true, color = 0xFFFFFF)
        pdf.text(LEFT, 52f, branchName, size = 10f, color = HEADER_BG)
        pdf.textRight(RIGHT, 34f, "STORE PURCHASE ORDER", size = 12f, bold = true, color = 0xFFFFFF)
        pdf.textRight(RIGHT, 52f, dateTimeFmt.format(Date()), size = 10f, color = HEADER_BG)
        /**
         * 112 clears the 78-point band with a gap before the first text line.
         */
        y.v = 112f

        pdf.text(LEFT, y.v, "Items to order: ${rows.size}", size = 11f, bold = true)
        y.v += 26f
        header()

        rows.forEachIndexed { i, row ->
            if (y.v + rowH > BOTTOM) newPage()
            if (i % 2 == 1) pdf.fillRect(LEFT, y.v - 13f, RIGHT - LEFT, rowH, STRIPE)
            val cells = listOf((i + 1).toString(), row.name, row.fridge.ifBlank { "-" },
                row.box.ifBlank { "-" }, row.kilo.ifBlank { "-" }, row.notes)
            var x = LEFT + 4f
            cells.forEachIndexed { c, v ->
                val bold = c == 1 || (c in 2..4 && v != "-")
                val color = if (c in 2..4 && v == "-") MUTED else TEXT
                // fit gets the column width less 8 points of padding plus the same size and weight
                // used to draw, so the fitted text matches what is rendered.
                pdf.text(x, y.v, pdf.fit(v, widths[c] - 8f, 10f, bold), size = 10f, bold = bold, color = color)
                x += widths[c]
            }
            y.v += rowH
        }

        // Totals row for the quantity columns
        if (y.v + rowH > BOTTOM) { pdf.newPage(); y.v = 50f }
        pdf.fillRect(LEFT, y.v - 13f, RIGHT - LEFT, rowH, HEADER_BG)
        /**
         * Starting one column in puts 'Total' under Item, and adding the same widths places each
         * sum under its own quantity column.
         */
        var x2 = LEFT + 4f + widths[0]
        pdf.text(x2, y.v, "Total", size = 10f, bold = true, color = MAROON); x2 += widths[1]
        pdf.text(x2, y.v, purchaseOrderTotal(rows.map { it.fridge }), size = 10f, bold = true, color = MAROON); x2 += widths[2]
        pdf.text(x2, y.v, purchaseOrderTotal(rows.map { it.box }), size = 10f, bold = true, color = MAROON); x2 += widths[3]
        pdf.text(x2, y.v, purchaseOrderTotal(rows.map { it.kilo }), size = 10f, bold = true, color = MAROON)
        y.v += rowH

        y.v += 22f
        pdf.text(LEFT, y.v, "Please arrange supply as soon as possible. Thank you!", size = 10f, color = MUTED)

        // Footer on every page
        for (page in 0 until pdf.pageCount) {
            // Runs after all content so pdf.pageCount is final; pageIndex writes onto earlier
            // pages, e.g. the first of three reads 'Page 1 of 3'.
            pdf.text(LEFT, 817f, "${storeName.ifBlank { "RPOS Store" }}  •  Purchase Order  •  " +
                "Page ${page + 1} of ${pdf.pageCount}", size = 8f, color = MUTED, pageIndex = page)
        }

        /**
         * The name has one-second resolution, so two exports in the same second share a file name
         * and the later write replaces the earlier file.
         */
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        val file = File(AppPaths.reportsDir(), "RPOS_Purchase_Order_$stamp.pdf")
        file.writeBytes(pdf.toBytes())
        return file.absolutePath
    }

    /**
     * Sums the values that parse, counting blank or text as 0: ['2','3'] gives 5.0 and prints '5',
     * ['2','1.5','x'] gives 3.5 and prints '3.50', and all blank gives 0.0 and prints '-'.
     */
    private fun purchaseOrderTotal(values: List<String>): String {
        val total = values.sumOf { it.toDoubleOrNull() ?: 0.0 }
        return when {
            total == 0.0 -> "-"
            total % 1.0 == 0.0 -> total.toLong().toString()
            else -> "%.2f".format(Locale.ENGLISH, total)
        }
    }

    /**
     * Lists every order given, then summarises only the paid ones: counts and a paid total, a
     * two-column items-sold table, and a payment summary by group.
     */
    fun exportOrdersPdf(
        orders: List<OrderRecord>,
        filterName: String,
        storeName: String,
        branchName: String
    ): String {
        val pdf = SimplePdfWriter()
        var y = FloatRef()
        val rowH = 16f
        val dateTimeFmt = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH)
        val columns = listOf(
            Column("Order ID", 105f),
            Column("Table / Source", 100f),
            Column("Items", 135f),
            Column("Payment", 60f),
            Column("Status", 60f),
            Column("Total", 55f, alignRight = true)
        )
        fun header() {
            pdf.fillRect(LEFT, y.v - 11f, RIGHT - LEFT, rowH, HEADER_BG)
            var x = LEFT + 4f
            columns.forEach { c ->
                if (c.alignRight)
                    pdf.textRight(x + c.width - 8f, y.v, c.title, size = 8.5f, bold = true, color = MAROON)
                else
                    pdf.text(x, y.v, c.title, size = 8.5f, bold = true, color = MAROON)
                x += c.width
            }
            y.v += rowH
        }

        // Continuation pages restart the cursor at 40 (the LEFT value used as a top offset), then
        // redraw the header.
        fun newPage() { pdf.newPage(); y.v = LEFT; header() }

        pdf.newPage()
        // Maroon header band
        pdf.fillRect(0f, 0f, 595f, 78f, MAROON)
        pdf.text(LEFT, 34f, storeName.ifBlank { "RPOS Store" }, size = 18f, bold = true, color = 0xFFFFFF)
        pdf.text(LEFT, 52f, branchName, size = 10f, color = HEADER_BG)
        pdf.textRight(RIGHT, 34f, "ORDERS HISTORY REPORT", size = 12f, bold = true, color = 0xFFFFFF)
        pdf.textRight(RIGHT, 52f, filterName, size = 10f, color = HEADER_BG)
        // 100 places the summary line just below the 78-point band.
        y.v = 100f

        val paid = orders.filter { it.isPaid }
        // totalAmount is display text, so only digits and dots are kept before parsing: 'OMR
        // 1,234.500' becomes '1234.500'; anything that still fails to parse adds 0.
        val totalAmount = paid.sumOf { o -> o.totalAmount.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0 }
        // Counts distinct item names across paid orders; all blank names merge into a single '?'
        // entry.
        val totalItemTypes = paid.flatMap { o -> o.itemsList.map { it.name.ifBlank { "?" } } }.toSet().size
        // Pending is every order not marked paid, whatever its status text says.
        pdf.text(LEFT, y.v, "Orders: ${orders.size}   Paid: ${paid.size}   Pending: ${orders.size - paid.size}" +
            "   Paid total: ${omr(totalAmount)}", size = 10f, bold = true)
        pdf.textRight(RIGHT, y.v, "Generated: ${dateTimeFmt.format(Date())}", size = 9f, color = MUTED)
        y.v += 15f
        // Total pieces sold across all paid orders
        val totalPcs = paid.sumOf { o -> o.itemsList.sumOf { it.quantity } }
        pdf.text(LEFT, y.v, "Items sold: $totalItemTypes items  •  $totalPcs pcs", size = 10f, bold = true)
        y.v += 24f
        header()

        orders.forEachIndexed { i, o ->
            if (y.v + rowH > BOTTOM) { newPage() }
            if (i % 2 == 1) pdf.fillRect(LEFT, y.v - 11f, RIGHT - LEFT, rowH, STRIPE)
            // Paid orders show 'Paid' in the Status column in place of their statusText.
            val cells = listOf(o.id, o.source, o.itemsSummary, o.paymentMode,
                if (o.isPaid) "Paid" else o.statusText, o.totalAmount)
            var x = LEFT + 4f
            columns.forEachIndexed { c, col ->
                val text = pdf.fit(cells[c], col.width - 8f, size = 8.5f, bold = false)
                if (col.alignRight)
                    pdf.textRight(x + col.width - 8f, y.v, text, size = 8.5f, bold = false, color = TEXT)
                else
                    pdf.text(x, y.v, text, size = 8.5f, bold = false, color = TEXT)
                x += col.width
            }
            y.v += rowH
        }

        if (orders.isEmpty()) {
            pdf.text(LEFT, y.v, "No orders match this filter.", size = 9f, color = MUTED)
        }

        // ── Items sold (paid orders) ───────────────────────────────────────
        val items = LinkedHashMap<String, Int>()
        // Sums quantity per name in first-seen order; the later sort sets the display order.
        orders.filter { it.isPaid }.forEach { o ->
            o.itemsList.forEach { item ->
                val key = item.name.ifBlank { "?" }
                items[key] = (items[key] ?: 0) + item.quantity
            }
        }
        // Revenue per item (qty × price) so each row carries its money value.
        val revenue = HashMap<String, Double>()
        orders.filter { it.isPaid }.forEach { o ->
            o.itemsList.forEach { item ->
                val key = item.name.ifBlank { "?" }
                // Revenue per line is quantity × unitPrice, e.g. 3 at 1.200 adds 3.6 to that name.
                revenue[key] = (revenue[key] ?: 0.0) + item.quantity * item.unitPrice
            }
        }
        // Sorted by quantity descending, with ties broken by revenue descending.
        val soldList = items.map { Triple(it.key, it.value, revenue[it.key] ?: 0.0) }
            .sortedWith(compareByDescending<Triple<String, Int, Double>> { it.second }.thenByDescending { it.third })
        if (soldList.isNotEmpty()) {
            // Two columns per row on paper, each: Item | Qty | Revenue.
            val csRowH = 15f
            // Needs about 70 points for the title, header and a few rows; otherwise the section
            // starts on a new page at 40.
            if (y.v + 70f > BOTTOM) { pdf.newPage(); y.v = LEFT } else y.v += 18f
            pdf.text(LEFT, y.v, "ITEMS SOLD", size = 11f, bold = true, color = MAROON)
            pdf.textRight(RIGHT, y.v, "${soldList.size} items  •  ${soldList.sumOf { it.second }} pcs  " +
                    "•  ${omr(soldList.sumOf { it.third })}", size = 9.5f, bold = true)
            y.v += 18f

            // Two columns of (515 - 20) / 2 = 247.5 points each, with a 20-point gutter between
            // them.
            val colW = (RIGHT - LEFT - 20f) / 2f
            var idx = 0
            fun csHeader() {
                for (c in 0 until 2) {
                    // x0 is 40 for the left column and 307.5 for the right one.
                    val x0 = LEFT + c * (colW + 20f)
                    pdf.fillRect(x0, y.v - 11f, colW, csRowH, HEADER_BG)
                    pdf.text(x0 + 4f, y.v, "Item", size = 8.5f, bold = true, color = MAROON)
                    // Qty is right-aligned 70 points in from the column edge and Revenue 4 points
                    // in, which leaves colW - 120 points for the item name.
                    pdf.textRight(x0 + colW - 70f, y.v, "Qty", size = 8.5f, bold = true, color = MAROON)
                    pdf.textRight(x0 + colW - 4f, y.v, "Revenue", size = 8.5f, bold = true, color = MAROON)
                }
                y.v += csRowH
            }
            csHeader()
            while (idx < soldList.size) {
                // perCol is the number of 15-point rows that fit above BOTTOM, e.g. y 700 gives
                // (792 - 700) / 15 = 6.
                val perCol = (((BOTTOM - y.v) / csRowH).toInt())
                // With no room left it starts a page, repeats the header and loops to recompute
                // perCol.
                if (perCol < 1) { pdf.newPage(); y.v = LEFT; csHeader(); continue }
                // A chunk holds up to two columns' worth of items, e.g. 12 items for 6 rows, or
                // fewer at the end of the list.
                val chunk = soldList.subList(idx, minOf(soldList.size, idx + perCol * 2))
                // Rows are rounded up: a chunk of 5 items needs 3 rows.
                val rows2 = (chunk.size + 1) / 2
                for (r in 0 until rows2) {
                    for (c in 0 until 2) {
                        // Items fill down column 0 and then column 1: with 3 rows, column 0 shows
                        // chunk indices 0 to 2 and column 1 shows 3 and 4; index 5 does not exist,
                        // so that slot stays empty.
                        val item = chunk.getOrNull(c * rows2 + r) ?: continue
                        val x0 = LEFT + c * (colW + 20f)
                        if (r % 2 == 1) pdf.fillRect(x0, y.v - 11f, colW, csRowH, STRIPE)
                        // Adding idx carries the numbering across chunks, so the whole list is
                        // numbered 1 to n in sorted order.
                        pdf.text(x0 + 4f, y.v, pdf.fit("${idx + c * rows2 + r + 1}. ${item.first}", colW - 120f, 8.5f, false), size = 8.5f, bold = false, color = TEXT)
                        pdf.textRight(x0 + colW - 70f, y.v, "${item.second}", size = 8.5f, bold = true, color = TEXT)
                        pdf.textRight(x0 + colW - 4f, y.v, omr(item.third), size = 8.5f, bold = false, color = TEXT)
                    }
                    y.v += csRowH
                }
                idx += chunk.size
            }
        }

        // ── Payment summary (paid orders) ──────────────────────────────────
        val groups = PaymentGroup.entries
        // The groups are taken by position, so the labels Cash, Card, Online / Other and On
        // account are correct only while PaymentGroup.entries keeps that order.
        var cash = 0.0; var card = 0.0; var online = 0.0; var due = 0.0
        orders.filter { it.isPaid }.forEach { o ->
            cash += amountIn(o, groups[0])
            card += amountIn(o, groups[1])
            online += amountIn(o, groups[2])
            due += amountIn(o, groups[3])
        }
        // The summary needs about 120 points; otherwise it moves to a new page at 40.
        if (y.v + 120f > BOTTOM) { pdf.newPage(); y.v = LEFT } else y.v += 22f
        pdf.text(LEFT, y.v, "PAYMENT SUMMARY", size = 11f, bold = true, color = MAROON)
        y.v += 18f
        val summaryRows = listOf("Cash" to cash, "Card" to card, "Online / Other" to online, "On account (Due)" to due)
        summaryRows.forEachIndexed { i, (label, value) ->
            if (i % 2 == 0) pdf.fillRect(LEFT, y.v - 11f, 260f, rowH, STRIPE)
            pdf.text(LEFT + 4f, y.v, label, size = 9.5f, bold = false, color = TEXT)
            pdf.textRight(LEFT + 256f, y.v, omr(value), size = 9.5f, bold = true, color = TEXT)
            y.v += rowH
        }
        pdf.fillRect(LEFT, y.v - 11f, 260f, rowH, HEADER_BG)
        pdf.text(LEFT + 4f, y.v, "TOTAL SALES", size = 10f, bold = true, color = MAROON)
        // TOTAL SALES is the sum of the four group amounts for paid orders.
        pdf.textRight(LEFT + 256f, y.v, omr(cash + card + online + due), size = 10f, bold = true, color = MAROON)
        y.v += rowH

        // Footer on every page
        for (page in 0 until pdf.pageCount) {
            pdf.text(LEFT, 817f, "${storeName.ifBlank { "RPOS Store" }}  •  Orders Report  •  " +
                    "Page ${page + 1} of ${pdf.pageCount}", size = 8f, color = MUTED, pageIndex = page)
        }

        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        val file = File(AppPaths.reportsDir(), "RPOS_Orders_Report_$stamp.pdf")
        file.writeBytes(pdf.toBytes())
        return file.absolutePath
    }

    /**
     * Places a bill image centred on one page and saves it under the order id; the name has no
     * timestamp, so re-exporting the same order replaces its file.
     */
    fun exportBillPdf(
        bill: MonoImage,
        orderId: String
    ): String {
        val pdf = SimplePdfWriter()
        pdf.newPage()
        val maxW = 300f
        val maxH = 762f
        // Width is capped at 300 points and at the width that keeps height within 762: a 384×1000
        // bill gives 762×384/1000 ≈ 292.6, while a 576×400 bill stays at 300.
        val drawW = minOf(maxW, maxH * bill.width / bill.height)
        // Centred horizontally on the 595-point page, with its top at 40.
        pdf.image(bill, (595f - drawW) / 2f, LEFT, drawW)
        // 'ORD#12/3' becomes 'ORD123'; an id with no letters, digits or dashes falls back to
        // 'bill'.
        val safeId = orderId.filter { it.isLetterOrDigit() || it == '-' }.ifBlank { "bill" }
        val file = File(AppPaths.reportsDir(), "RPOS_Bill_$safeId.pdf")
        file.writeBytes(pdf.toBytes())
        return file.absolutePath
    }

    /** Cash-in / cash-out notification as a one-page PDF. */
    fun exportCashMovementPdf(
        kind: String,          // e.g. "CASH IN"
        amount: Double,
        breakdown: String,
        note: String,
        by: String,
        whenText: String,
        drawerAfter: Double,
        storeName: String,
        branchName: String
    ): String {
        // Draws a one-page drawer slip: the kind and signed amount in large type, four labelled
        // rows, then the counted notes and coins when a breakdown is given.
        val pdf = SimplePdfWriter()
        pdf.newPage()
        pdf.fillRect(0f, 0f, 595f, 78f, MAROON)
        pdf.text(LEFT, 34f, storeName.ifBlank { "RPOS Store" }, size = 18f, bold = true, color = 0xFFFFFF)
        pdf.text(LEFT, 52f, branchName, size = 10f, color = HEADER_BG)
        pdf.textRight(RIGHT, 34f, "CASH DRAWER REPORT", size = 12f, bold = true, color = 0xFFFFFF)
        pdf.textRight(RIGHT, 52f, whenText, size = 10f, color = HEADER_BG)

        // A plain local var is enough here because only the nested row function moves it, and it
        // captures this variable directly.
        var y = 120f
        // Only the exact text 'CASH IN' gets the first colour and a '+' sign; any other kind gets
        // the second colour and '-'.
        pdf.text(LEFT, y, kind, size = 26f, bold = true, color = if (kind == "CASH IN") 0x15803D else 0xB91C1C)
        y += 34f
        pdf.text(LEFT, y, (if (kind == "CASH IN") "+ " else "- ") + omr(amount), size = 22f, bold = true)
        y += 34f

        // Each labelled row is 22 points tall, with the value starting 150 points in and fitted to
        // the rest of the row width.
        fun row(label: String, value: String) {
            pdf.fillRect(LEFT, y - 12f, RIGHT - LEFT, 18f, STRIPE)
            pdf.text(LEFT + 6f, y, label, size = 10f, bold = true, color = MAROON)
            pdf.text(LEFT + 150f, y, pdf.fit(value, RIGHT - LEFT - 160f, 10f, false), size = 10f, bold = false, color = TEXT)
            y += 22f
        }
        row("Date & time", whenText)
        row("Done by", by.ifBlank { "-" })
        row("Note", note.ifBlank { "-" })
        row("Cash in drawer after", omr(drawerAfter))

        // The breakdown is one string split on comma-space, e.g. '5 x 10, 3 x 1' gives two lines;
        // blank pieces are dropped.
        val breakdownLines = breakdown.split(", ").filter { it.isNotBlank() }
        if (breakdownLines.isNotEmpty()) {
            y += 14f
            pdf.text(LEFT, y, "NOTES & COINS COUNTED", size = 11f, bold = true, color = MAROON)
            y += 20f
            breakdownLines.forEachIndexed { i, line ->
                if (i % 2 == 0) pdf.fillRect(LEFT, y - 11f, 260f, 16f, STRIPE)
                pdf.text(LEFT + 4f, y, line, size = 10f, bold = false, color = TEXT)
                y += 16f
            }
        }

        // There is only one page, so the footer is drawn without a page index.
        pdf.text(LEFT, 817f, "${storeName.ifBlank { "RPOS Store" }}  •  $kind  •  sent automatically by RPOS",
            size = 8f, color = MUTED)

        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        // Spaces in kind become underscores, so 'CASH IN' yields a name starting RPOS_CASH_IN_.
        val file = File(AppPaths.reportsDir(), "RPOS_${kind.replace(' ', '_')}_$stamp.pdf")
        file.writeBytes(pdf.toBytes())
        return file.absolutePath
    }

    // ── Shared layout primitives ───────────────────────────────────────────

    private fun omr(v: Double) = "OMR " + "%,.3f".format(Locale.ENGLISH, v)
    /**
     * omr groups thousands and keeps three decimals, so 1234.5 gives 'OMR 1,234.500'; pct keeps
     * one decimal, so 12.345 gives '12.3%'.
     */
    private fun pct(v: Double) = "%.1f%%".format(Locale.ENGLISH, v)

    /** Starts a new page when [space] no longer fits; returns true if it did. */
    private fun FloatRef.ensure(space: Float, pdf: SimplePdfWriter): Boolean {
        // With v at 780 and space 16, 796 passes 792, so a page is added and the cursor reset to
        // 40; the Boolean lets drawTable redraw its header only after a break.
        if (v + space > BOTTOM) { pdf.newPage(); v = LEFT; return true }
        return false
    }

    private fun sectionTitle(y: FloatRef, pdf: SimplePdfWriter, title: String) {
        // Reserves 60 points so a title is never left alone at the foot of a page, then draws the
        // title, a 1-point rule 6 points below it, and a 14-point gap.
        y.ensure(60f, pdf); y.v += 10f
        pdf.text(LEFT, y.v, title, size = 12f, bold = true, color = MAROON)
        y.v += 6f
        pdf.line(LEFT, y.v, RIGHT, y.v, MAROON, 1f)
        y.v += 14f
    }

    /**
     * Draws a header and striped rows from a shared Column layout, repeating the header on each
     * new page; with boldLastRow the last row is bold with a rule above it, as used for totals.
     */
    private fun drawTable(
        y: FloatRef,
        pdf: SimplePdfWriter,
        columns: List<Column>,
        rows: List<List<String>>,
        boldLastRow: Boolean = false
    ) {
        val rowH = 16f
        fun header() {
            pdf.fillRect(LEFT, y.v - 11f, RIGHT - LEFT, rowH, HEADER_BG)
            var x = LEFT + 4f
            columns.forEach { c ->
                if (c.alignRight)
                    pdf.textRight(x + c.width - 8f, y.v, c.title, size = 8.5f, bold = true, color = MAROON)
                else
                    pdf.text(x, y.v, c.title, size = 8.5f, bold = true, color = MAROON)
                x += c.width
            }
            y.v += rowH
        }
        // Reserves room for the header plus two rows so the header is not stranded alone at the
        // page foot.
        y.ensure(rowH * 3, pdf)
        header()
        rows.forEachIndexed { i, cells ->
            if (y.ensure(rowH, pdf)) header()
            val total = boldLastRow && i == rows.lastIndex
            if (i % 2 == 1) pdf.fillRect(LEFT, y.v - 11f, RIGHT - LEFT, rowH, STRIPE)
            if (total) pdf.line(LEFT, y.v - 11f, RIGHT, y.v - 11f, MUTED, 0.8f)
            var x = LEFT + 4f
            columns.forEachIndexed { c, col ->
                val text = pdf.fit(cells.getOrElse(c) { "" }, col.width - 8f, 8.5f, total)
                if (col.alignRight)
                    pdf.textRight(x + col.width - 8f, y.v, text, size = 8.5f, bold = total, color = TEXT)
                else
                    pdf.text(x, y.v, text, size = 8.5f, bold = total, color = TEXT)
                x += col.width
            }
            y.v += rowH
        }
        // Adds a 6-point gap after the table before the next block.
        y.v += 6f
    }

    /**
     * Orders counts paid orders whose split lists g at least once, so an order split between cash
     * and card counts in both rows and the column can add up past the Total row; Share is
     * report.share(amount) formatted by pct.
     */
    private fun groupRow(report: SalesReport, rowLabel: String, g: PaymentGroup, amount: Double): List<String> {
        val count = report.paidOrders.count { o -> split(o).any { it.first == g } }
        return listOf(rowLabel, count.toString(), omr(amount), pct(report.share(amount)))
    }

    // ── The full report ────────────────────────────────────────────────────

    /** Renders the full sales & accounts report (with item-wise sales) and returns the saved file path. */
    fun exportSalesPdf(
        report: SalesReport,
        storeName: String,
        branchName: String,
        periodLabel: String
    ): String {
        // Builds the multi-section sales report: summary, payment breakdown, an optional day or
        // month table, item-wise sales, the paid order list and an undated-orders note, with each
        // section opened by sectionTitle.
        val pdf = SimplePdfWriter()
        val y = FloatRef()
        val dateFmt = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
        val dateTimeFmt = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH)
        val fromStr = dateFmt.format(Date(report.fromMillis))
        // The end bound is exclusive, so stepping back one millisecond gives the last included
        // day; a single-day range then prints only one date.
        val toStr = dateFmt.format(Date(report.toMillisExclusive - 1))
        val rangeStr = if (fromStr == toStr) fromStr else "$fromStr  to  $toStr"

        fun newPage() { pdf.newPage(); y.v = LEFT }
        newPage()

        // Header band on page 1
        pdf.fillRect(0f, 0f, 595f, 78f, MAROON)
        pdf.text(LEFT, 34f, storeName.ifBlank { "RPOS Store" }, size = 18f, bold = true, color = 0xFFFFFF)
        pdf.text(LEFT, 52f, branchName, size = 10f, color = HEADER_BG)
        pdf.textRight(RIGHT, 34f, "SALES & ACCOUNTS REPORT", size = 12f, bold = true, color = 0xFFFFFF)
        pdf.textRight(RIGHT, 52f, periodLabel, size = 10f, color = HEADER_BG)

        y.v = 100f
        pdf.text(LEFT, y.v, "Period: $rangeStr", size = 10f, bold = true)
        pdf.textRight(RIGHT, y.v, "Generated: ${dateTimeFmt.format(Date())}", size = 9f, color = MUTED)
        y.v += 10f

        // ── Summary cards ──
        sectionTitle(y, pdf, "Summary")
        val summary = listOf(
            "Gross Sales (incl. VAT)" to omr(report.grossSales),
            "VAT Collected" to omr(report.taxCollected),
            "Net Sales (excl. VAT)" to omr(report.netSales),
            "Paid Orders" to report.orderCount.toString(),
            "Average Ticket Size" to omr(report.averageTicket),
            "Unpaid / Pending Orders" to
                "${report.pendingCount}  (${omr(report.pendingAmount)})"
        )
        val half = (RIGHT - LEFT) / 2
        // The six cards are paired into three lines, with the left card at LEFT and the right card
        // at LEFT + 257.5.
        summary.chunked(2).forEach { pair ->
            pair.forEachIndexed { i, (label, value) ->
                val x = LEFT + i * half
                pdf.text(x, y.v, label, size = 9f, color = MUTED)
                pdf.textRight(x + half - 16f, y.v, value, size = 10f, bold = true)
            }
            y.v += 18f
        }

        // ── Payment-wise table ──
        sectionTitle(y, pdf, "Payment Method Breakdown")
        val payCols = listOf(
            Column("Payment Method", 215f),
            Column("Orders", 80f, true),
            Column("Amount", 140f, true),
            Column("Share", 80f, true)
        )
        // listOfNotNull drops the due row unless dueSales is above zero; the Total row always
        // comes last so that boldLastRow styles it.
        val payRows = listOfNotNull(
            groupRow(report, "Cash", PaymentGroup.CASH, report.cashSales),
            groupRow(report, "Card / Contactless", PaymentGroup.CARD, report.cardSales),
            groupRow(report, "Online / Other", PaymentGroup.ONLINE, report.onlineSales),
            groupRow(report, "Customer due (credit)", PaymentGroup.DUE, report.dueSales)
                .takeIf { report.dueSales > 0 },
            listOf("Total", report.orderCount.toString(), omr(report.grossSales),
                if (report.grossSales > 0) "100%" else "0%")
        )
        drawTable(y, pdf, payCols, payRows, boldLastRow = true)

        // ── Date-wise / month-wise ──
        val spanDays = (report.toMillisExclusive - report.fromMillis) / 86_400_000L
        // A one-day range, or one with no paid orders, skips this section.
        if (spanDays > 1 && report.paidOrders.isNotEmpty()) {
            // Ranges over 62 days, e.g. 90 days, are grouped by month; 62 days or fewer are
            // grouped by day.
            val monthly = spanDays > 62
            val keyFmt = SimpleDateFormat(if (monthly) "yyyy-MM" else "yyyy-MM-dd", Locale.ENGLISH)
            val labelFmt = SimpleDateFormat(if (monthly) "MMMM yyyy" else "dd MMM yyyy (EEE)", Locale.ENGLISH)
            sectionTitle(y, pdf, if (monthly) "Month-wise Sales" else "Day-wise Sales")
            // Zero-padded keys such as 'yyyy-MM-dd' sort as text in date order, so the sorted map
            // yields rows oldest first; each label comes from the group's first order.
            val groups = report.paidOrders.groupBy { keyFmt.format(Date(it.dayTime)) }.toSortedMap()
            val rows = groups.map { (_, list) ->
                listOf(labelFmt.format(Date(list.first().dayTime)), list.size.toString(),
                    omr(list.sumOf { amountIn(it, PaymentGroup.CASH) }),
                    omr(list.sumOf { amountIn(it, PaymentGroup.CARD) }),
                    omr(list.sumOf { amountIn(it, PaymentGroup.ONLINE) }),
                    omr(list.sumOf { it.taxAmount }),
                    omr(list.sumOf { amountOf(it) }))
            }
            val total = listOf("Total", report.orderCount.toString(),
                omr(report.cashSales), omr(report.cardSales), omr(report.onlineSales),
                omr(report.taxCollected), omr(report.grossSales))
            val dateCols = listOf(
                Column(if (monthly) "Month" else "Date", 110f),
                Column("Orders", 45f, true),
                Column("Cash", 70f, true),
                Column("Card", 70f, true),
                Column("Online", 70f, true),
                Column("VAT", 65f, true),
                Column("Total", 85f, true)
            )
            drawTable(y, pdf, dateCols, rows + listOf(total), boldLastRow = true)
        }

        // ── Item-wise sales ──
        sectionTitle(y, pdf, "Item-wise Sales")
        if (report.itemSales.isEmpty()) {
            pdf.text(LEFT, y.v, "No items sold in this period.", size = 9f, color = MUTED); y.v += 16f
        } else {
            val itemCols = listOf(
                Column("#", 30f),
                Column("Item", 285f),
                Column("Qty Sold", 80f, true),
                Column("Amount (excl. VAT)", 120f, true)
            )
            val rows = report.itemSales.mapIndexed { i, it ->
                listOf((i + 1).toString(), it.name, it.quantity.toString(), omr(it.amount))
            }
            // The first cell is blank so the # column stays empty on the totals row.
            val total = listOf("", "Total",
                report.itemSales.sumOf { it.quantity }.toString(),
                omr(report.itemSales.sumOf { it.amount }))
            drawTable(y, pdf, itemCols, rows + listOf(total), boldLastRow = true)
        }

        // ── Paid order list ──
        sectionTitle(y, pdf, "Order Details (Paid)")
        if (report.paidOrders.isEmpty()) {
            pdf.text(LEFT, y.v, "No paid orders in this period.", size = 9f, color = MUTED); y.v += 16f
        } else {
            val orderCols = listOf(
                Column("Date & Time", 95f),
                Column("Order ID", 70f),
                Column("Table / Source", 95f),
                Column("Payment", 80f),
                Column("Paid In", 50f, true),
                Column("VAT", 50f, true),
                Column("Total", 75f, true)
            )
            // Paid In shows formatWait of the wait only when both createdAt and paidAt are
            // positive; otherwise it shows '-'.
            val rows = report.paidOrders.map { o ->
                listOf(dateTimeFmt.format(Date(o.createdAt)), o.id, o.source, o.paymentMode,
                    if (o.paidAt > 0 && o.createdAt > 0) formatWait(o.waitMillis()) else "-",
                    omr(o.taxAmount), o.totalAmount)
            }
            val total = listOf("Total", "${report.orderCount} orders", "", "", "",
                omr(report.taxCollected), omr(report.grossSales))
            drawTable(y, pdf, orderCols, rows + listOf(total), boldLastRow = true)
        }

        // Orders saved without a date are reported only as a count in this note; they appear in no
        // table above.
        if (report.undatedOrders > 0) {
            y.ensure(30f, pdf)
            y.v += 6f
            pdf.text(LEFT, y.v, "Note: ${report.undatedOrders} older order(s) were saved without a date " +
                "and are not included in any period.", size = 8f, color = MUTED)
        }

        // ── Footer on every page ──
        for (page in 0 until pdf.pageCount) {
            pdf.text(LEFT, 817f, "${storeName.ifBlank { "RPOS Store" }}  •  $periodLabel  •  " +
                "Page ${page + 1} of ${pdf.pageCount}", size = 8f, color = MUTED, pageIndex = page)
        }

        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        // Runs of non-alphanumeric characters become one underscore and edge underscores are
        // trimmed, so 'Last 7 Days' becomes 'Last_7_Days'.
        val safePeriod = periodLabel.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_')
        val file = File(AppPaths.reportsDir(), "RPOS_Sales_Report_${safePeriod}_$stamp.pdf")
        file.writeBytes(pdf.toBytes())
        return file.absolutePath
    }

    /** Mutable float holder so helpers can move the cursor. */
    private class FloatRef(var v: Float = 0f)
}
