/*
 * Lays out the printed thermal documents: invoices, kitchen tickets, orders reports, cash slips,
 * cash-day reports and table QR cards. Each is drawn as calls on a ReceiptCanvas. Each public draw
 * function makes a fresh Pen, which owns a running cursorY and converts sizes written for a 576px
 * width to the real canvas width. Text, rules and rectangles are placed relative to that cursor
 * and push it down, in one top-to-bottom pass. The final cursorY, the height the content used, is
 * returned. Money goes through money() with three decimals and an OMR or Arabic prefix, and Arabic
 * labels come from ReceiptText when the receipt is Arabic.
 */
package com.zennero.app.model

import com.zennero.app.data.SalesReportCalculator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * The one layout for every thermal document: invoice, KOT, reports, cash
 * slips and table QR cards. Each function draws into the [ReceiptCanvas] it
 * is given; the canvas decides what "draw" means.
 *
 * Sizes are authored against a 576px width and scaled to the actual canvas
 * width, so every paper width gets the same margins and line breaks.
 */
object ReceiptLayout {

    /**
     * Cap on rows in the optional order list of drawOrdersReport; the counts, items and totals
     * still cover every order passed in.
     */
    private const val MAX_LISTED_ORDERS = 250

    /**
     * Always formats with English digits and three decimals, e.g. 1.5 becomes "OMR 1.500"; ar
     * switches only the currency prefix to the Arabic one.
     */
    private fun money(v: Double, ar: Boolean = false): String =
        (if (ar) "ر.ع " else "OMR ") + "%.3f".format(Locale.ENGLISH, v)

    /**
     * Current device time, formatted anew on each call with English digits; the pattern has a
     * spaced colon, so 09:05 prints as "09 : 05".
     */
    private fun now() = SimpleDateFormat("dd/MM/yyyy HH : mm", Locale.ENGLISH).format(Date())

    // ───────────────────────────────── invoice ──────────────────────────────

    fun drawInvoice(c: ReceiptCanvas, r: ReceiptInfo): Float {
        // The design settings choose the header fields, item row layout, rule style and total
        // style, and textScale multiplies every size the Pen converts.
        val d = r.design
        val p = Pen(c, d.textScale)

        // The logo is drawn only when enabled and the path is non-blank; Pen.logo advances the
        // cursor only if the canvas reports a positive drawn height.
        if (d.showLogo) r.logoPath?.takeIf { it.isNotBlank() }?.let { p.logo(it) }
        if (d.showArabicName && r.arabicName.isNotBlank())
            p.centered(r.arabicName, 46f, true)
        p.centered(r.restaurantName, d.nameSize, true)
        if (d.showBranch && r.branchName.isNotBlank())
            p.centered(r.branchName, 25f, true)
        if (d.showPhone && r.phone.isNotBlank())
            // withLabel adds the GSM prefix only to a value with no letters, e.g. "91234567"
            // prints as "GSM  91234567", while a value that already has letters prints unchanged.
            p.centered(withLabel("GSM", r.phone), 31f, true)
        if (d.showTaxId && r.taxId.isNotBlank())
            p.centered(withLabel("C.R", r.taxId), 31f, true)
        p.rule(d.rule)

        // An unpaid bill gets a bilingual banner above the order details and a matching
        // pay-at-counter prompt near the end.
        if (r.unpaid) {
            p.centered("BILL - NOT PAID", 44f, true)
            p.centered("فاتورة - غير مدفوعة", 34f, true)
            p.rule("thick")
        }

        p.orderMeta(r, d.metaStyle)
        p.rule(d.rule)

        val ar = d.showItemArabic
        // The lines come from netForBill(); itemStyle picks the row layout, and any value other
        // than "stacked" or "compact" falls back to the default two-column row.
        r.items.netForBill().forEach { item ->
            when (d.itemStyle) {
                "stacked" -> p.itemStacked(item, ar, r.arabic)
                "compact" -> p.itemCompact(item, ar, r.arabic)
                else -> p.item(item, ar, r.arabic)
            }
        }
        p.rule(d.rule)

        // The subtotal block appears only when there is a positive discount or tax; otherwise the
        // TOTAL line alone carries the amount.
        if (r.discountAmount > 0 || r.taxAmount > 0) {
            p.leftRight(L(r, "Subtotal"), money(r.subtotal, r.arabic), 27f, false)
            if (r.discountAmount > 0)
                p.leftRight(L(r, "Discount"), "- " + money(r.discountAmount, r.arabic), 27f, false)
            if (r.taxAmount > 0) {
                // The percentage is rounded to a whole number, e.g. 5.0 gives " 5%"; a zero
                // percentage leaves just the VAT label.
                val pct = if (r.taxPercentage > 0) " ${"%.0f".format(Locale.ENGLISH, r.taxPercentage)}%" else ""
                p.leftRight(L(r, "VAT") + pct, money(r.taxAmount, r.arabic), 27f, false)
            }
            p.gap(6f)
        }

        // "box" puts TOTAL between two thick rules, "line" puts one thin rule above it, and any
        // other style prints the bare TOTAL line.
        when (d.totalStyle) {
            "box" -> {
                p.rule("thick")
                p.leftRight(L(r, "TOTAL"), money(r.grandTotal, r.arabic), d.totalSize, true)
                p.rule("thick")
            }
            "line" -> {
                p.rule("thin")
                p.leftRight(L(r, "TOTAL"), money(r.grandTotal, r.arabic), d.totalSize, true)
            }
            else -> p.leftRight(L(r, "TOTAL"), money(r.grandTotal, r.arabic), d.totalSize, true)
        }

        if (r.paymentLines.isNotEmpty()) {
            p.gap(8f)
            // Payment lines are printed as given; only a label exactly equal to "Change" is bold.
            r.paymentLines.forEach { (label, amount) ->
                p.leftRight(label, amount, 27f, bold = label == "Change")
            }
        }

        if (r.unpaid) {
            p.gap(14f)
            p.centered("Please pay at the counter", 28f, true)
            p.centered("يرجى الدفع عند الكاشير", 28f, true)
        }
        if (d.showFooter && r.footerNote.isNotBlank()) {
            // Less space after a boxed total, more otherwise.
            p.gap(if (d.totalStyle == "box") 10f else 46f)
            p.centered(r.footerNote, d.footerSize, true)
        }

        // The watermark is placed after all content because its centre and height come from the
        // final cursorY. With 1000px of content it is centred at y 550, at most 500px tall and 80%
        // of the canvas width wide.
        if (d.watermark) {
            r.logoPath?.takeIf { it.isNotBlank() }?.let { path ->
                c.drawWatermark(
                    path, centerX = c.width / 2f,
                    centerY = p.cursorY * 0.55f,
                    maxW = c.width * 0.8f,
                    maxH = p.cursorY * 0.5f,
                )
            }
        }
        // The final cursor is the content height handed back to the caller.
        return p.cursorY
    }

    // ──────────────────────────────── orders report ─────────────────────────

    /**
     * Report for a FILTERED set of orders. Shown:
     *  - COUNTS: total / paid / not paid
     *  - ITEMS: paid orders only, quantity per item
     *  - TOTALS: per payment type (sales by payment), plus VAT and refunds
     *    for info. The rows add up to TOTAL SALES.
     */
    fun drawOrdersReport(
        c: ReceiptCanvas,
        restaurantName: String,
        branchName: String,
        filterLabel: String,
        orders: List<OrderRecord>,
        printedBy: String = "",
        includeOrderList: Boolean = false,
    ): Float {
        // Report Pens use the default text scale of 1, so design settings do not apply here.
        val p = Pen(c)
        // sorted (oldest first by createdAt) feeds the order list and the pending row. paid feeds
        // the items and the payment totals. The number map is built from the ids in the order
        // given.
        val sorted = orders.sortedBy { it.createdAt }
        val paid = sorted.filter { it.isPaid }
        val number = dailyOrderNumbers(orders.map { it.id })

        p.gap(10f)
        p.centered(restaurantName.ifBlank { "RPOS Store" }, 44f, true)
        if (branchName.isNotBlank()) p.centered(branchName, 25f, true)
        p.rule("thick")
        p.centered("ORDERS REPORT", 40f, true)
        if (filterLabel.isNotBlank()) p.centered(filterLabel, 24f, false)
        p.centered(now(), 24f, false)
        if (printedBy.isNotBlank()) p.centered("By: $printedBy", 24f, false)
        p.rule("thick")

        // 1) COUNTS
        p.reportLine("Total orders", orders.size.toString(), 28f, true)
        // Pending here is everything not paid, so total = paid + pending holds for these counts.
        p.reportLine("Paid & completed", paid.size.toString(), 28f, false)
        p.reportLine("Pending / active", (orders.size - paid.size).toString(), 28f, false)

        // 2) ITEMS — paid orders only, qty + gross total per item.
        val items = paid.flatMap { it.itemsList }
            .groupBy { it.name.ifBlank { "?" } }
            .map { (name, rows) -> Triple(name, rows.sumOf { it.quantity }, rows.sumOf { it.totalPrice }) }
            .sortedWith(compareByDescending<Triple<String, Int, Double>> { it.third }.thenByDescending { it.second })
        // Items come from paid orders only, with blank names merged under "?". They are sorted by
        // gross amount, highest first, with quantity breaking ties.
        if (items.isNotEmpty()) {
            p.rule("thick")
            p.centered("ITEMS SOLD", 34f, true)
            // The summary row shows the count of distinct names, the total pieces and the sum of
            // their gross amounts.
            p.reportLine("${items.size} items  -  ${items.sumOf { it.second }} pcs",
                money(items.sumOf { it.third }), 24f, true)
            p.rule("dashed")
            items.forEachIndexed { i, (name, qty, amt) ->
                p.reportLine("${i + 1}. $name  x$qty", money(amt), 27f, false)
            }
        }

        // 2b) ORDER LIST (optional) — one row per order with source and
        // amount, then status, payment state and collector; refunds get
        // their own line.
        if (includeOrderList) {
            p.rule("thick")
            p.centered("ORDER LIST", 34f, true)
            if (sorted.isEmpty()) p.centered("No orders", 26f, false)
            // Only the latest MAX_LISTED_ORDERS orders are listed.
            val shown = sorted.takeLast(MAX_LISTED_ORDERS)
            // takeLast keeps the newest orders because sorted is oldest first. The note shows the
            // list is cut, e.g. 300 orders prints "Latest 250 of 300 orders".
            if (shown.size < sorted.size)
                p.centered("Latest ${shown.size} of ${sorted.size} orders " +
                    "(all are in the totals; full list in the PDF)", 22f, false)
            shown.forEach { o ->
                p.rule("dashed")
                // Order number fallback chain: the stored orderNo, then the dailyOrderNumbers
                // entry, then the id text after its last '-' with a leading '#' removed. For
                // example, an id "abc-#17" prints as #17.
                val no = o.orderNo.ifBlank { number[o.id].orEmpty() }
                    .ifBlank { o.id.substringAfterLast('-').removePrefix("#") }
                p.reportLine("#$no  ${o.source}", money(SalesReportCalculator.amountOf(o)), 30f, true)
                // Paid orders show their payment mode; others show their status text, or "Pending"
                // when blank. Blank parts are dropped before the parts are joined.
                val status = if (o.isPaid) o.paymentMode else o.statusText.ifBlank { "Pending" }
                val meta = listOf(status, if (o.isPaid) "Paid" else "Not paid", o.collector)
                    .filter { it.isNotBlank() }.joinToString("  -  ")
                p.reportLine(meta, "", 23f, false)
                if (o.refundAmount > 0)
                    // The refund row is indented 12 units and shows the amount with a minus sign.
                    p.reportLine("Refund", "- " + money(o.refundAmount), 22f, false, 12f)
            }
        }

        // 3) TOTALS — per payment type (sales by payment). These rows add up
        // to TOTAL SALES; VAT and refunds are shown for info.
        val group = SalesReportCalculator.PaymentGroup.entries
        // PaymentGroup entries are read by position, so the first four entries must stay in the
        // cash, card, online, due order for these rows to be labelled correctly.
        val cash = paid.sumOf { SalesReportCalculator.amountIn(it, group[0]) }
        val card = paid.sumOf { SalesReportCalculator.amountIn(it, group[1]) }
        val online = paid.sumOf { SalesReportCalculator.amountIn(it, group[2]) }
        val due = paid.sumOf { SalesReportCalculator.amountIn(it, group[3]) }
        // TOTAL SALES is exactly the sum of the four rows. VAT counts only paid orders, while
        // refunds are summed over all orders, paid or not.
        val totalSales = cash + card + online + due
        val vat = paid.sumOf { it.taxAmount }
        val refunded = orders.sumOf { it.refundAmount }
        val pending = sorted.filterNot { it.isPaid }

        p.rule("thick")
        p.centered("TOTAL", 36f, true)
        p.rule("dashed")
        if (vat > 0) p.reportLine("VAT included", money(vat), 24f, false)
        if (refunded > 0) p.reportLine("Refunded", money(refunded), 24f, false)
        p.reportLine("Cash", money(cash), 32f, true)
        p.reportLine("Card", money(card), 32f, true)
        p.reportLine("Online / Other", money(online), 32f, true)
        p.reportLine("Credit (Due)", money(due), 32f, true)
        p.rule("thick")
        p.leftRight("TOTAL SALES", money(totalSales), 38f, true)
        // Unpaid orders are priced with amountOf and shown on their own row, apart from TOTAL
        // SALES.
        p.reportLine("Pending (${pending.size})", money(pending.sumOf { SalesReportCalculator.amountOf(it) }), 30f, true)
        p.rule("thick")

        p.gap(40f)
        return p.cursorY
    }

    /**
     * Shared tail for the cash slip and the cash-day report. It draws with the caller's Pen, so it
     * continues at the current cursor.
     */
    private fun salesSummary(p: Pen, s: CashSalesSummary) {
        p.rule("thick")
        p.centered("TODAY'S SALES", 32f, true)
        p.rule("dashed")
        p.reportLine("Cash", money(s.cash), 29f, true)
        p.reportLine("Card", money(s.card), 29f, true)
        // The Online row is skipped unless the amount is above 0.0005, so a zero or near-zero
        // floating value adds no row; Cash, Card and Credit always print.
        if (s.online > 0.0005) p.reportLine("Online / Other", money(s.online), 29f, true)
        p.reportLine("Credit (Due)", money(s.due), 29f, true)
        p.rule("thick")
        p.leftRight("TOTAL SALES", money(s.totalSales), 34f, true)
        p.reportLine("Pending (${s.pendingCount})", money(s.pendingAmount), 28f, true)
        p.rule("dashed")
        p.reportLine("Cash In today", "+ " + money(s.cashInToday), 28f, false)
        p.reportLine("Cash Out today", "- " + money(s.cashOutToday), 28f, false)
    }

    /** Today's sales summary shown on cash-drawer slips (Cash In/Out). */
    data class CashSalesSummary(
        val cash: Double,
        val card: Double,
        val online: Double,
        val due: Double,
        val totalSales: Double,
        val pendingCount: Int,
        val pendingAmount: Double,
        val cashInToday: Double,
        val cashOutToday: Double,
    )

    /**
     * A single cash in/out ("Notes & Coins") slip: big amount, the notes &
     * coins breakdown, who/when, and what the drawer holds now.
     */
    fun drawCashSlip(
        c: ReceiptCanvas,
        restaurantName: String,
        branchName: String,
        kind: String,              // "CASH IN" / "CASH OUT"
        amount: Double,
        breakdown: String,         // "2 x 5.000, 10 x 0.020"
        note: String,
        by: String,
        whenText: String,
        drawerAfter: Double,
        summary: CashSalesSummary? = null,
    ): Float {
        val p = Pen(c)
        p.gap(10f)
        p.centered(restaurantName.ifBlank { "RPOS Store" }, 40f, true)
        if (branchName.isNotBlank()) p.centered(branchName, 25f, true)
        p.rule("thick")
        p.centered(kind, 56f, true)
        /**
         * The sign depends only on an exact "CASH IN" kind; any other kind string gets a minus.
         */
        p.centered((if (kind == "CASH IN") "+ " else "- ") + money(amount), 46f, true)
        p.rule("thick")
        p.reportLine("Date", whenText, 26f, false)
        p.reportLine("By", by.ifBlank { "-" }, 26f, false)
        if (note.isNotBlank()) p.reportLine("Note", note, 26f, false)
        /**
         * Entries are split on comma plus space and blanks are dropped, so an empty breakdown
         * skips the whole NOTES & COINS section.
         */
        val lines = breakdown.split(", ").filter { it.isNotBlank() }
        if (lines.isNotEmpty()) {
            p.rule("dashed")
            p.centered("NOTES & COINS", 30f, true)
            lines.forEach { line ->
                val m = Regex("""^(\d+) x (\d+\.\d+)$""").find(line.trim())
                // A "count x value" entry gets its product on the right, e.g. "2 x 5.000" shows
                // OMR 10.000. Entries that don't match the pattern print as text with no amount.
                if (m != null) {
                    val total = m.groupValues[1].toInt() * m.groupValues[2].toDouble()
                    p.reportLine("${m.groupValues[1]} x ${m.groupValues[2]}", money(total), 27f, false)
                } else {
                    p.reportLine(line.trim(), "", 27f, false)
                }
            }
        }
        // Optional sales summary for the day.
        if (summary != null) salesSummary(p, summary)
        /**
         * The drawer balance comes from the caller and is not derived from amount.
         */
        p.rule("thick")
        p.leftRight("Cash in drawer now", money(drawerAfter), 32f, true)
        p.gap(44f)
        /**
         * A blank signature line, with space above and below for a handwritten mark.
         */
        p.centered("Signature: ______________", 26f, false)
        p.gap(40f)
        return p.cursorY
    }

    /**
     * Full cash-drawer report for the day: IN/OUT totals, then every IN and
     * OUT like a small statement, then the cash in the drawer. [logs] =
     * today's cash records.
     */
    fun drawCashDayReport(
        c: ReceiptCanvas,
        restaurantName: String,
        branchName: String,
        dayLabel: String,
        logs: List<com.zennero.app.model.CashWithdrawalRecord>,
        drawerNow: Double,
        printedBy: String = "",
        summary: CashSalesSummary? = null,
    ): Float {
        val p = Pen(c)
        p.gap(10f)
        p.centered(restaurantName.ifBlank { "RPOS Store" }, 40f, true)
        if (branchName.isNotBlank()) p.centered(branchName, 25f, true)
        p.rule("thick")
        p.centered("CASH DRAWER REPORT", 38f, true)
        p.centered(dayLabel, 28f, true)
        p.centered("Printed " + now() + (if (printedBy.isNotBlank()) "  -  $printedBy" else ""), 22f, false)
        p.rule("thick")

        // A record counts as OUT whenever isCashIn is false, so each log falls into exactly one of
        // the two groups.
        val ins = logs.filter { it.isCashIn }
        val outs = logs.filterNot { it.isCashIn }
        val inTotal = ins.sumOf { it.amount }
        val outTotal = outs.sumOf { it.amount }
        p.reportLine("Cash IN  (${ins.size})", "+ " + money(inTotal), 30f, true)
        p.reportLine("Cash OUT  (${outs.size})", "- " + money(outTotal), 30f, true)
        // Net is printed as a sign plus the absolute value, e.g. IN 5.000 and OUT 8.000 give "-
        // OMR 3.000"; a zero net shows "+".
        p.reportLine("Net", (if (inTotal - outTotal < 0) "- " else "+ ") + money(abs(inTotal - outTotal)), 28f, false)
        p.rule("thick")

        if (logs.isEmpty()) p.centered("No cash in or out", 26f, false)
        // Logs are listed in the reverse of the order given.
        logs.reversed().forEach { l ->
            p.rule("dashed")
            // Only the part after the first " - " in the timestamp is printed; a timestamp without
            // that separator prints an empty time.
            val time = l.timestamp.substringAfter(" - ", "").trim()
            p.reportLine((if (l.isCashIn) "IN  " else "OUT  ") + time,
                (if (l.isCashIn) "+ " else "- ") + money(l.amount), 29f, true)
            // reason and its detail are separated by " · "
            val parts = l.reason.split(" · ", limit = 2)
            // parts[0] always exists because split returns at least one element. A second part
            // holds the rest of the reason, including any further separators.
            p.reportLine(parts[0], "", 24f, false, indent = 10f)
            if (parts.size > 1) p.reportLine(parts[1], "", 22f, false, indent = 10f)
            p.reportLine("by ${l.withdrawnBy.ifBlank { "-" }}", "", 22f, false, indent = 10f)
        }
        // The optional summary sits between the statement and the drawer balance, as on the single
        // slip.
        if (summary != null) salesSummary(p, summary)
        p.rule("thick")
        p.leftRight("Cash in drawer now", money(drawerNow), 32f, true)
        p.gap(44f)
        p.centered("Signature: ______________", 26f, false)
        p.gap(40f)
        return p.cursorY
    }

    // ────────────────────────────────── KOT ────────────────────────────────

    fun drawKot(c: ReceiptCanvas, r: ReceiptInfo): Float {
        // The KOT does not use the design settings: the Pen has the default scale and orderMeta
        // uses its default large style.
        val p = Pen(c)
        p.gap(30f)
        p.centered(L(r, "Kitchen KOT"), 76f, true)
        p.gap(24f)
        p.rule()
        p.orderMeta(r)
        p.rule()
        // With per-item marks, cancelled lines are struck through and NEW
        // lines get a tag.
        r.kotLines?.let { lines ->
            p.centered(L(r, "ORDER UPDATED"), 34f, true)
            p.gap(8f)
            // Each line is drawn by its mark: cancelled lines through cancelledItem, NEW lines as
            // a bold item with a tag under it, and normal lines as a bold item.
            lines.forEach { (item, mark) ->
                when (mark) {
                    KotMark.CANCELLED -> p.cancelledItem(item, r.arabic)
                    KotMark.NEW -> {
                        p.item(item, ar = r.arabic, bold = true, itemSize = 33f)
                        p.newTag(r.arabic)
                    }
                    KotMark.NORMAL -> p.item(item, ar = r.arabic, bold = true, itemSize = 33f)
                }
            }
        } ?: run {
        // Without kotLines, a negative quantity alone marks a line as cancelled.
        r.items.forEach { item ->
            if (item.quantity < 0) p.cancelledItem(item, r.arabic)
            else p.item(item, ar = r.arabic, bold = true, itemSize = 33f)
        }
        }
        // A total line only when the amount is non-zero.
        if (r.grandTotal != 0.0) {
            // This is an exact comparison with 0.0, so any non-zero total, even a negative one,
            // prints the line.
            p.rule("thick")
            p.leftRight(L(r, "TOTAL"), money(r.grandTotal, r.arabic), 36f, true)
        }
        p.gap(40f)
        return p.cursorY
    }

    // ───────────────────────────────── table QR ────────────────────────────

    fun drawTableQr(
        c: ReceiptCanvas,
        restaurantName: String,
        arabicName: String,
        branchName: String,
        tableLabel: String,
        tableName: String,
        qr: Array<BooleanArray>,
    ): Float {
        val p = Pen(c)
        p.gap(20f)
        if (arabicName.isNotBlank()) p.centered(arabicName, 40f, true)
        p.centered(restaurantName, 50f, true)
        if (branchName.isNotBlank()) p.centered(branchName, 26f, true)
        p.rule()

        // Table label, then the table name unless the label already ends with it.
        p.centered(tableLabel, 72f, true)
        // The name is skipped when the label ends with a space plus the name, e.g. label "Table 5"
        // with name "5" prints only the label.
        if (tableName.isNotBlank() && !tableLabel.endsWith(" $tableName"))
            p.centered(tableName, 30f, false)
        p.gap(10f)

        // QR — each row's run of dark modules is drawn as one rectangle.
        val n = qr.size
        // Module size is 78% of the width split over n modules, floored to whole pixels and at
        // least 2. For 576px and n = 25 that is 17px. x0 centres the code and is floored too, here
        // 75, so modules land on whole pixels.
        val mod = (c.width * 0.78f / n).toInt().coerceAtLeast(2).toFloat()
        val x0 = ((c.width - mod * n) / 2f).toInt().toFloat()
        // The code is treated as square: n rows and n columns, both taken from the row count.
        for (row in 0 until n) {
            var col = 0
            while (col < n) {
                if (qr[row][col]) {
                    val start = col
                    // col stops one past the dark run, so the rectangle width is run length times
                    // mod, and the scan continues after the run.
                    while (col < n && qr[row][col]) col++
                    c.fillRect(x0 + start * mod, p.cursorY + row * mod, (col - start) * mod, mod)
                } else col++
            }
        }
        // The fills do not move the cursor, so it is advanced here by the full code height.
        p.cursorY += n * mod
        p.gap(16f)

        // Scan prompt.
        p.centered("Scan to order", 38f, true)
        p.centered("Order food  •  Ask for the bill  •  Call waiter", 22f, false)
        p.centered("امسح للطلب", 34f, true)
        p.gap(40f)
        return p.cursorY
    }

    /** The key in Arabic when the receipt is Arabic, else the key itself. */
    private fun L(r: ReceiptInfo, key: String): String =
        if (r.arabic) ReceiptText.ar(key) else key

    /** Prefixes [label] unless the value already contains letters. */
    private fun withLabel(label: String, value: String) =
        if (value.any { it.isLetter() }) value else "$label  $value"

    // ────────────────────────────────── pen ────────────────────────────────

    private class Pen(private val c: ReceiptCanvas, private val textScale: Float = 1f) {
        /**
         * Pen holds the layout cursor for one document. Each helper places content at cursorY and
         * then advances it, so calls must be made in top-to-bottom order.
         */
        val width: Float = c.width.toFloat()
        // Everything is authored against a 576px width.
        private val scale = width / 576f
        /**
         * Scale example: a 384px canvas gives a scale of about 0.667, so the 6-unit margin is 4px
         * and px(30f) is 20px at textScale 1.
         */
        private val margin = 6f * scale
        var cursorY = 0f

        /**
         * Every authored size goes through px, so textScale enlarges text, gaps and rule
         * thicknesses alike.
         */
        fun px(v: Float) = v * scale * textScale

        fun gap(v: Float) { cursorY += px(v) }

        /** Largest size <= requested that fits in maxW pixels. */
        private fun fit(text: String, size: Float, bold: Boolean, maxW: Float): Float {
            // The size steps down one pixel at a time but never below px(14f). Text still too wide
            // at that floor is drawn at the floor size regardless.
            var s = px(size)
            val floor = px(14f)
            while (s > floor && c.textWidth(text, s, bold) > maxW) s -= 1f
            return s
        }

        fun logo(path: String) {
            // The logo is centred on the canvas and bounded to 320 by 170 units; the canvas
            // returns the height it actually used.
            val h = c.drawImage(path, width / 2, cursorY, px(320f), px(170f))
            if (h > 0f) cursorY += h + px(12f)
        }

        fun centered(text: String, size: Float, bold: Boolean) {
            // Centred text is shrunk to fit between the margins, with its baseline 95% of the size
            // below the cursor. The line then advances 1.3 times the resolved size.
            val resolved = fit(text, size, bold, width - margin * 2)
            val w = c.textWidth(text, resolved, bold)
            c.drawText(text, (width - w) / 2, cursorY + resolved * 0.95f, resolved, bold)
            cursorY += resolved * 1.3f
        }

        /**
         * Decorative separator — a pair of lines flanking small centred
         * squares, drawn with plain rects.
         */
        fun ornament() {
            // Bar thickness never drops below 2px, even on narrow paper.
            val th = px(3f).coerceAtLeast(2f)
            val midY = cursorY + px(10f)
            val cx = width / 2f
            val gap = px(34f)                 // half-gap either side of centre
            val seg = width * 0.30f           // each flanking line length
            // Two flanking bars, one square at the centre and two smaller squares in the gaps on
            // either side.
            c.fillRect(cx - gap - seg, midY - th / 2, seg, th)
            c.fillRect(cx + gap, midY - th / 2, seg, th)
            val d = px(12f)
            c.fillRect(cx - d / 2, midY - d / 2, d, d)
            val s = px(8f)
            c.fillRect(cx - gap / 2 - s / 2 - px(2f), midY - s / 2, s, s)
            c.fillRect(cx + gap / 2 - s / 2 + px(2f), midY - s / 2, s, s)
            cursorY += px(22f)
        }

        /**
         * Themed separator. [style]: thick (default) · thin · double · dashed ·
         * none.
         */
        fun rule(style: String = "thick") {
            // Thin, double and dashed rules share this thickness; the default thick rule uses its
            // own 11-unit bar.
            val th = px(3f).coerceAtLeast(2f)
            when (style) {
                "none" -> cursorY += px(14f)
                "thin" -> {
                    cursorY += px(8f); c.fillRect(margin, cursorY, width - margin * 2, th)
                    cursorY += th + px(12f)
                }
                "double" -> {
                    cursorY += px(8f); c.fillRect(margin, cursorY, width - margin * 2, th)
                    cursorY += th + px(5f); c.fillRect(margin, cursorY, width - margin * 2, th)
                    cursorY += th + px(12f)
                }
                "dashed" -> {
                    cursorY += px(8f)
                    val len = px(16f); val gapLen = px(10f)
                    var x = margin
                    // Dashes are 16 units with 10-unit gaps, and the last dash is clipped at the
                    // right margin.
                    while (x < width - margin) { c.fillRect(x, cursorY, minOf(len, width - margin - x), th); x += len + gapLen }
                    cursorY += th + px(12f)
                }
                else -> {
                    // Any style not matched above, including "thick", draws the heavy bar and
                    // advances 8 + 11 + 14 units.
                    cursorY += px(8f); c.fillRect(margin, cursorY, width - margin * 2, px(11f))
                    cursorY += px(11f) + px(14f)
                }
            }
        }

        fun leftRight(left: String, right: String, size: Float, bold: Boolean, rightSize: Float = size) {
            var ls = px(size); var rs = px(rightSize)
            // Narrow paper of 400px or less gets a wider right pad.
            val rightPad = if (width <= 400f) px(24f) else px(16f)
            val maxW = width - margin * 2 - rightPad
            val total = c.textWidth(left, ls, bold) + c.textWidth(right, rs, bold) + px(24f)
            // If both texts plus a 24-unit gap exceed the space, both sizes are scaled by the same
            // factor. For example, 600px needed in 540px gives k = 0.9.
            if (total > maxW) { val k = maxW / total; ls *= k; rs *= k }
            // Both baselines use the taller size, so the left and right texts align.
            val lineH = maxOf(ls, rs)
            c.drawText(left, margin, cursorY + lineH * 0.95f, ls, bold)
            c.drawText(right, width - margin - rightPad - c.textWidth(right, rs, bold),
                cursorY + lineH * 0.95f, rs, bold)
            cursorY += lineH * 1.3f
        }

        /**
         * An itemized-report row: the left label wraps onto as many lines
         * as it needs, the right value stays on the first line. Indent
         * nudges a continuation/detail row in.
         */
        fun reportLine(
            left: String,
            right: String,
            size: Float,
            bold: Boolean,
            indent: Float = 0f,
        ) {
            val s = px(size)
            val x = margin + px(indent)
            val rightPad = if (width <= 400f) px(24f) else px(16f)
            val rightEdge = width - margin - rightPad
            val rw = if (right.isEmpty()) 0f else c.textWidth(right, s, bold) + px(14f)
            // The right value's width plus 14 units is reserved, and the left label wraps in the
            // rest. A long label adds lines while the value stays on the first.
            val lines = wrap(left, s, rightEdge - x - rw, bold).ifEmpty { listOf("") }
            val base = cursorY + s * 0.95f
            lines.forEachIndexed { i, line ->
                c.drawText(line, x, base + i * s * 1.2f, s, bold)
            }
            if (right.isNotEmpty())
                c.drawText(right, rightEdge - c.textWidth(right, s, bold), base, s, bold)
            // Height grows by 1.2 times the size for each wrapped line, plus a small gap.
            cursorY += s * 1.2f * lines.size + px(6f)
        }

        fun orderMeta(r: ReceiptInfo, style: String = "big") {
            val idLabel = (if (r.arabic) ReceiptText.ar("Order ID") else "Order ID") + ": " + r.printedOrderNo
            // In Arabic the date is wrapped in Unicode left-to-right embedding and pop-directional
            // marks, so its digits and separators keep left-to-right order inside the Arabic line.
            val dateLabel = (if (r.arabic) ReceiptText.ar("Date") else "Date") + ": " +
                (if (r.arabic) "\u202A${ReceiptLayout.now()}\u202C" else ReceiptLayout.now())
            // compact and the default style put order id and table on one leftRight line with the
            // date below; centered stacks all three; any other style value uses the large default.
            when (style) {
                "compact" -> {
                    leftRight(idLabel, r.printedTable, 32f, true, rightSize = 28f)
                    val s = px(24f)
                    // The date line is drawn directly, not through centered or leftRight, so it is
                    // never shrunk to fit.
                    c.drawText(dateLabel, margin, cursorY + s * 0.95f, s, false); cursorY += s * 1.3f
                }
                "centered" -> {
                    centered(idLabel, 52f, true)
                    centered(r.printedTable, 38f, false)
                    centered(dateLabel, 27f, false)
                }
                else -> {
                    leftRight(idLabel, r.printedTable, 48f, true, rightSize = 42f)
                    val s = px(30f)
                    c.drawText(dateLabel, margin, cursorY + s * 0.95f, s, false); cursorY += s * 1.3f
                }
            }
            // Each optional field below is drawn only when non-blank, in bold at its own size, and
            // advances 1.3 times that size.
            if (r.servedBy.isNotBlank()) {
                val s = px(30f)
                val by = (if (r.arabic) ReceiptText.ar("By") else "By") + ": ${r.servedBy}"
                c.drawText(by, margin, cursorY + s * 0.95f, s, true); cursorY += s * 1.3f
            }
            // CUSTOMER DETAILS — printed with the name, phone and car bold.
            if (r.customerName.isNotBlank()) {
                val s = px(32f)
                val nm = (if (r.arabic) ReceiptText.ar("Customer") else "Customer") + ": ${r.customerName}"
                c.drawText(nm, margin, cursorY + s * 0.95f, s, true); cursorY += s * 1.3f
            }
            if (r.customerPhone.isNotBlank()) {
                val s = px(32f)
                val ph = (if (r.arabic) ReceiptText.ar("Phone") else "Phone") + ": ${r.customerPhone}"
                c.drawText(ph, margin, cursorY + s * 0.95f, s, true); cursorY += s * 1.3f
            }
            if (r.carNumber.isNotBlank()) {
                val s = px(36f)
                val car = (if (r.arabic) ReceiptText.ar("Car No") else "Car No") + ": ${r.carNumber}"
                c.drawText(car, margin, cursorY + s * 0.95f, s, true); cursorY += s * 1.3f
            }
            if (r.carMobile.isNotBlank()) {
                val s = px(32f)
                val mob = (if (r.arabic) ReceiptText.ar("Mobile") else "Mobile") + ": ${r.carMobile}"
                c.drawText(mob, margin, cursorY + s * 0.95f, s, true); cursorY += s * 1.3f
            }
        }

        fun item(item: OrderItem, withArabic: Boolean = false, ar: Boolean = false, bold: Boolean = false, itemSize: Float = 29f) {
            val size = px(itemSize)
            // Columns are fractions of the width: the quantity is centred near 53–54%, the name is
            // limited to about 40–44% minus its offset, and the price is right-aligned against the
            // pad. At 576px the name column is about 237 units wide.
            val qtyCol = if (width <= 400f) width * 0.54f else width * 0.53f
            val nameOffset = margin + px(10f)
            val nameMaxW = if (width <= 400f) width * 0.4f - nameOffset else width * 0.44f - nameOffset
            val rightPad = if (width <= 400f) px(24f) else px(16f)
            val rightEdge = width - margin - rightPad

            val qty = "${item.quantity}"
            val price = (if (ar) "ر.ع " else "OMR ") + "%.3f".format(Locale.ENGLISH, item.totalPrice)
            // ar makes the Arabic name the main name, falling back to the English name when nameAr
            // is blank. withArabic instead adds the Arabic name as a second line on a non-Arabic
            // receipt.
            val arabicName = if (ar) item.menuItem.nameAr.trim() else ""
            val rtn = returnTag(item, ar)
            // Negative quantities get a RETURN prefix before wrapping.
            val nameLines = wrap(rtn + arabicName.ifEmpty { item.menuItem.name }, size, nameMaxW, bold)
            val nameBlockH = size * 1.2f * nameLines.size
            c.drawText(qty, qtyCol - c.textWidth(qty, size, bold) / 2, cursorY + size * 0.95f, size, bold)
            c.drawText(price, width - margin - rightPad - c.textWidth(price, size, bold), cursorY + size * 0.95f, size, bold)
            // Arabic names are right-aligned inside the name column; others are left-aligned at
            // the offset.
            nameLines.forEachIndexed { i, line ->
                val x = if (arabicName.isNotEmpty()) nameOffset + nameMaxW - c.textWidth(line, size, bold)
                else nameOffset
                c.drawText(line, x, cursorY + size * 0.95f + i * size * 1.2f, size, bold)
            }
            // Cancelled line → draw a strikethrough so it's unmistakable.
            if (item.quantity < 0) {
                // The strike sits about a third of the size above the first line's baseline and
                // runs from the name start to the right edge, crossing quantity and price, but
                // only on the first wrapped line.
                val y = cursorY + size * 0.95f - size * 0.32f
                strike(nameOffset, rightEdge, y, size)
            }
            // The cursor moves past the whole name block before the optional Arabic and note
            // lines.
            cursorY += nameBlockH + px(12f)
            // Arabic name under the English one on a separate line
            val arabic = item.menuItem.nameAr.trim()
            // Only added when the receipt itself is not Arabic, so the Arabic name never prints
            // twice.
            if (withArabic && !ar && arabic.isNotEmpty()) {
                val s2 = px(27f)
                val lines2 = wrap(arabic, s2, nameMaxW)
                cursorY -= px(6f) // sit snug against the English line
                lines2.forEach { line ->
                    c.drawText(line, nameOffset + nameMaxW - c.textWidth(line, s2, false),
                        cursorY + s2 * 0.95f, s2, false)
                    cursorY += s2 * 1.25f
                }
                cursorY += px(8f)
            }
            // Item note
            val notes = item.notes.trim()
            if (notes.isNotEmpty()) {
                val s3 = px(23f)
                // Notes wrap across nearly the full width, not just the name column.
                val noteLines = wrap("${if (ar) ReceiptText.ar("Note") else "Note"}: $notes",
                    s3, width - nameOffset - margin)
                noteLines.forEach { line ->
                    c.drawText(line, nameOffset, cursorY + s3 * 0.95f, s3, false)
                    cursorY += s3 * 1.25f
                }
                cursorY += px(6f)
            }
        }

        /** Draw a strikethrough from x1..x2 at [centre]. */
        private fun strike(x1: Float, x2: Float, centre: Float, size: Float) {
            // Thickness is at least 3px, otherwise 9% of the text size.
            val th = maxOf(3f, size * 0.09f)
            c.fillRect(x1, centre, x2 - x1, th)
        }

        /** RETURN prefix for negative (returned/cancelled) qty lines. */
        private fun returnTag(item: OrderItem, ar: Boolean): String =
            if (item.quantity < 0) (if (ar) ReceiptText.ar("RETURN") else "RETURN") + ": " else ""

        /**
         * A line marked NEW in the add-order KOT diff — a bold "** NEW **"
         * tag under the item.
         */
        fun newTag(ar: Boolean) {
            // The tag goes under the item just drawn, indented like the name, with extra space
            // after it.
            val tag = "** " + (if (ar) ReceiptText.ar("NEW") else "NEW") + " **"
            val s = px(26f)
            c.drawText(tag, margin + px(10f), cursorY + s * 0.95f, s, true)
            cursorY += s * 1.3f + px(10f)
        }

        /**
         * A voided kitchen line (negative qty): big bold name with a
         * struck overlay, followed by a CANCELLED tag instead of the qty.
         */
        fun cancelledItem(item: OrderItem, ar: Boolean, itemSize: Float = 33f) {
            val size = px(itemSize)
            val nameOffset = margin + px(10f)
            val rightEdge = width - margin - px(16f)
            val arabicName = if (ar) item.menuItem.nameAr.trim() else ""
            val name = arabicName.ifEmpty { item.menuItem.name }
            // The quantity is negated for display, e.g. -2 prints "2x", and each wrapped line gets
            // its own strike matching that line's width.
            val lines = wrap("${-item.quantity}x $name", size, rightEdge - nameOffset, true)
            lines.forEach { line ->
                val y = cursorY + size * 0.95f
                c.drawText(line, nameOffset, y, size, true)
                c.fillRect(nameOffset, y - size * 0.32f,
                    c.textWidth(line, size, true), maxOf(3f, size * 0.09f))
                cursorY += size * 1.2f
            }
            val tag = if (ar) ReceiptText.ar("CANCELLED") else "CANCELLED"
            val s = px(26f)
            c.drawText(tag, nameOffset, cursorY + s * 0.95f, s, true)
            // The CANCELLED tag takes the place of a quantity column; no price is printed for the
            // line.
            cursorY += s * 1.3f + px(12f)
            notesOf(item, ar, nameOffset)
        }

        /** Note line shared by the item renderers. */
        private fun notesOf(item: OrderItem, ar: Boolean, nameOffset: Float) {
            val notes = item.notes.trim()
            if (notes.isNotEmpty()) {
                val s = px(23f)
                val noteLines = wrap("${if (ar) ReceiptText.ar("Note") else "Note"}: $notes",
                    s, width - nameOffset - margin)
                noteLines.forEach { line ->
                    c.drawText(line, nameOffset, cursorY + s * 0.95f, s, false); cursorY += s * 1.25f
                }
                cursorY += px(6f)
            }
        }

        /** Layout 2 — "Stacked": name on its own line, then a "qty x price  total" row. */
        fun itemStacked(item: OrderItem, withArabic: Boolean, ar: Boolean) {
            val size = px(29f)
            val nameOffset = margin + px(10f)
            val rightPad = if (width <= 400f) px(24f) else px(16f)
            val rightEdge = width - margin - rightPad
            val arabicName = if (ar) item.menuItem.nameAr.trim() else ""
            val name = arabicName.ifEmpty { item.menuItem.name }
            val rtn = returnTag(item, ar)
            // The name may use the full width up to the right edge because quantity and price go
            // on a separate row below.
            val lines = wrap(rtn + name, size, rightEdge - nameOffset, false)
            lines.forEach { line ->
                val x = if (arabicName.isNotEmpty()) rightEdge - c.textWidth(line, size, true) else nameOffset
                c.drawText(line, x, cursorY + size * 0.95f, size, true)
                // Cancelled/returned → strikethrough across the line.
                if (item.quantity < 0) strike(x, x + c.textWidth(line, size, true), cursorY + size * 0.63f, size)
                cursorY += size * 1.2f
            }
            val arabic = item.menuItem.nameAr.trim()
            if (withArabic && !ar && arabic.isNotEmpty()) {
                val s2 = px(26f)
                wrap(arabic, s2, rightEdge - nameOffset, false).forEach { l ->
                    c.drawText(l, rightEdge - c.textWidth(l, s2, false), cursorY + s2 * 0.95f, s2, false); cursorY += s2 * 1.2f
                }
            }
            val s2 = px(26f)
            val qty = "${item.quantity}"
            // The left side reads e.g. "2 x 1.500" using menuItem.price, and the right side shows
            // the item's totalPrice in bold.
            val unit = "%.3f".format(Locale.ENGLISH, item.menuItem.price)
            val price = (if (ar) "ر.ع " else "OMR ") + "%.3f".format(Locale.ENGLISH, item.totalPrice)
            c.drawText("$qty x $unit", nameOffset, cursorY + s2 * 0.95f, s2, false)
            c.drawText(price, rightEdge - c.textWidth(price, s2, true),
                cursorY + s2 * 0.95f, s2, true)
            // With a negative quantity this numbers row is struck as well as each name line.
            if (item.quantity < 0) strike(nameOffset, rightEdge, cursorY + s2 * 0.63f, s2)
            cursorY += s2 * 1.3f + px(8f)
            notesOf(item, ar, nameOffset)
        }

        /** Layout 3 — "Compact": one tight line per item, qty/name left, price right. */
        fun itemCompact(item: OrderItem, withArabic: Boolean, ar: Boolean) {
            val size = px(25f)
            val nameOffset = margin + px(6f)
            val rightPad = if (width <= 400f) px(24f) else px(16f)
            val rightEdge = width - margin - rightPad
            val price = (if (ar) "ر.ع " else "OMR ") + "%.3f".format(Locale.ENGLISH, item.totalPrice)
            val priceW = c.textWidth(price, size, false)
            val arabicName = if (ar) item.menuItem.nameAr.trim() else ""
            val rtn = returnTag(item, ar)
            val base = arabicName.ifEmpty { item.menuItem.name }
            // The quantity stays signed here, so a return reads like "-1x RETURN: name".
            val nm = "${item.quantity}x $rtn$base"
            val maxNameW = rightEdge - nameOffset - priceW - px(12f)
            var s = size
            // The name shrinks one pixel at a time, down to px(15f), to fit left of the price and
            // a 12-unit gap; the price keeps its full size.
            while (s > px(15f) && c.textWidth(nm, s, false) > maxNameW) s -= 1f
            // Arabic names are right-aligned just left of the price.
            val nmX = if (arabicName.isNotEmpty()) rightEdge - priceW - px(12f) - c.textWidth(nm, s, false) else nameOffset
            c.drawText(nm, nmX, cursorY + size * 0.95f, s, false)
            c.drawText(price, rightEdge - priceW, cursorY + size * 0.95f, size, false)
            // Cancelled/returned → strikethrough across the compact line.
            if (item.quantity < 0)
                // The strike starts at whichever is further left, the name or the price.
                strike(minOf(nmX, rightEdge - priceW), rightEdge, cursorY + size * 0.63f, size)
            val arabic = item.menuItem.nameAr.trim()
            // With a second Arabic line the main step is smaller, and the Arabic line then adds
            // its own height.
            if (withArabic && !ar && arabic.isNotEmpty()) {
                cursorY += size * 1.1f
                val s2 = px(22f)
                c.drawText(arabic, rightEdge - c.textWidth(arabic, s2, false), cursorY + s2 * 0.95f, s2, false)
                cursorY += s2 * 1.2f + px(8f)
            } else cursorY += size * 1.25f + px(6f)
            notesOf(item, ar, nameOffset)
        }

        /**
         * Greedy word wrap on single spaces: words are added while the line fits. A word wider
         * than maxW on its own still gets its own line, unbroken.
         */
        private fun wrap(text: String, size: Float, maxW: Float, bold: Boolean = false): List<String> {
            val out = mutableListOf<String>()
            var line = ""
            for (word in text.split(' ').filter { it.isNotEmpty() }) {
                val test = if (line.isEmpty()) word else "$line $word"
                if (line.isNotEmpty() && c.textWidth(test, size, bold) > maxW) { out += line; line = word } else line = test
            }
            if (line.isNotEmpty()) out += line
            // Empty or all-space text gives one empty line, so callers always get at least one
            // line.
            return out.ifEmpty { listOf("") }
        }
    }
}
