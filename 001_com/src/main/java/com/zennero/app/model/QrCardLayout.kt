/*
 * Paints a printable QR card onto any ColorCanvas using only rectangles, ovals, lines and text.
 * draw is the single entry point. It stacks a maroon header with the names and a table pill, a
 * bordered QR grid built from info.qr, a bilingual scan prompt and three action tiles. Each block
 * sits at a fixed pixel offset below the one before it. Text goes through fit and centered, which
 * measure and shrink the font until it fits.
 */
package com.zennero.app.model

import kotlin.math.floor

/**
 * Shared layout for the printable QR card, drawn onto any [ColorCanvas].
 *
 * All units are pixels.
 */
object QrCardLayout {
    /**
     * Must match the canvas passed to draw: draw centres horizontally with c.width but places
     * everything vertically at absolute offsets, with the tiles ending at 1816.
     */
    const val WIDTH = 1200
    const val HEIGHT = 1880

    // Brand palette (ARGB)
    private const val MAROON = 0xFF7F1D1D
    /**
     * Colours are ARGB Longs because values with alpha 0xFF exceed Int's range; AwtColorCanvas
     * truncates them back to their low 32 bits.
     */
    private const val MAROON_2 = 0xFF991B1B
    private const val WHITE = 0xFFFFFFFF
    private const val TEXT = 0xFF0F172A
    private const val MUTED = 0xFF64748B
    private const val LINE = 0xFFE2E8F0
    private const val GREEN = 0xFF15803D
    private const val BLUE = 0xFF1D4ED8
    private const val AMBER = 0xFFB45309

    /** Largest size (≤ [max]) at which [text] fits within [maxWidth]. */
    private fun fit(c: ColorCanvas, text: String, max: Float, bold: Boolean, maxWidth: Float): Float {
        var size = max
        // Steps down by 2 and stops at 14 even if the text is still too wide, so the result can
        // exceed maxWidth; the even maxima used here end exactly at 14.
        while (size > 14f && c.textWidth(text, size, bold) > maxWidth) size -= 2f
        return size
    }

    /** Draw [text] horizontally centered at [baseline], shrinking to fit. */
    private fun centered(
        c: ColorCanvas, text: String, baseline: Float, max: Float, bold: Boolean, color: Long,
        maxWidth: Float = c.width - 120f,
    ): Float {
        // Blank text draws nothing and reports 0; the default maxWidth leaves 60 px per side, 1080
        // px on a 1200-wide canvas.
        if (text.isBlank()) return 0f
        val size = fit(c, text, max, bold, maxWidth)
        val x = (c.width - c.textWidth(text, size, bold)) / 2f
        c.drawText(text, x, baseline, size, bold, color)
        return size
    }

    fun draw(c: ColorCanvas, info: QrCardInfo) {
        val w = c.width.toFloat()

        // — Background
        c.fillRect(0f, 0f, w, c.height.toFloat(), WHITE)

        // — Brand header band (with darker accent line)
        val headerH = 470f
        c.fillRect(0f, 0f, w, headerH, MAROON)
        c.fillRect(0f, headerH - 10f, w, 10f, MAROON_2)

        // Baselines go 130, then +78 and +60 when present, so the lowest is 268, above the pill's
        // top of 300 at full size.
        var y = 130f
        centered(c, info.restaurantName, y, 84f, true, WHITE)
        if (info.restaurantNameAr.isNotBlank()) {
            y += 78f
            centered(c, info.restaurantNameAr, y, 54f, false, 0xE6FFFFFF)
        }
        if (info.branchName.isNotBlank()) {
            y += 60f
            centered(c, info.branchName, y, 38f, false, 0xCCFFFFFF)
        }

        // — Table pill (prominent, translucent white rounded badge on the header)
        run {
            // At tSize 76 the pill is 130 tall, its top at 470 − 130 − 40 = 300; the extra 110 px
            // gives 55 px padding per side, and a radius of half the height rounds the ends fully.
            val tSize = fit(c, info.tableLabel, 76f, true, w - 300f)
            val pillW = c.textWidth(info.tableLabel, tSize, true) + 110f
            val pillH = tSize + 54f
            val pillY = headerH - pillH - 40f
            val pillX = (w - pillW) / 2f
            c.fillRoundRect(pillX, pillY, pillW, pillH, pillH / 2f, 0x40FFFFFFL)
            // drawText takes a baseline, so dropping it 0.36 × size below the pill centre roughly
            // centres the glyphs.
            c.drawText(
                info.tableLabel,
                (w - c.textWidth(info.tableLabel, tSize, true)) / 2f,
                pillY + pillH / 2f + tSize * 0.36f,
                tSize, true, WHITE,
            )
        }

        // — QR card
        val qrBox = 760f
        val cardPad = 24f
        // The 760 px QR area starts at x 220, y 530; the card extends 24 px beyond it on every
        // side.
        val boxX = (w - qrBox) / 2f
        val boxY = headerH + 60f
        val cardW = qrBox + cardPad * 2
        c.fillRoundRect(boxX - cardPad, boxY - cardPad, cardW, qrBox + cardPad * 2, 36f, WHITE)
        c.strokeRoundRect(boxX - cardPad, boxY - cardPad, cardW, qrBox + cardPad * 2, 36f, 4f, LINE)

        // modules, horizontally run-length encoded
        val m = info.qr.size
        if (m > 0) {
            // Whole-pixel cells keep module edges on pixel boundaries; m = 29 gives cell 26, a 754
            // px grid and off 3 to centre it.
            val cell = floor(qrBox / m)
            val off = (qrBox - cell * m) / 2f
            val gridX = boxX + off
            val gridY = boxY + off
            // info.qr is read as m rows of at least m entries; each run of dark modules becomes
            // one rectangle, leaving no seams between neighbours.
            for (row in 0 until m) {
                var col = 0
                while (col < m) {
                    if (info.qr[row][col]) {
                        val start = col
                        while (col < m && info.qr[row][col]) col++
                        c.fillRect(
                            gridX + start * cell,
                            gridY + row * cell,
                            (col - start) * cell,
                            cell, 0xFF000000,
                        )
                    } else col++
                }
            }
        }

        // — Scan prompt
        y = boxY + qrBox + 100f
        centered(c, "Scan to order", y, 62f, true, TEXT)
        y += 66f
        centered(c, "امسح الرمز للطلب", y, 46f, false, MUTED)

        // — Three action tiles
        val tileGap = 30f
        // (1200 − 120 − 60) / 3 = 340 px per tile after 60 px margins and two 30 px gaps, so tiles
        // start at x 60, 430 and 800.
        val tileW = (w - 120f - tileGap * 2) / 3f
        val tileH = 300f
        val tileY = y + 60f
        data class T(val en: String, val ar: String, val color: Long)
        val tiles = listOf(
            T("Order food", "اطلب الطعام", GREEN),
            T("Ask for the bill", "اطلب الفاتورة", BLUE),
            T("Call a waiter", "نادِ النادل", AMBER),
        )
        tiles.forEachIndexed { k, t ->
            val tx = 60f + k * (tileW + tileGap)
            c.fillRoundRect(tx, tileY, tileW, tileH, 32f, 0xFFF8FAFC)
            c.strokeRoundRect(tx, tileY, tileW, tileH, 32f, 3f, LINE)

            // colored icon disc
            val cx = tx + tileW / 2f
            val discY = tileY + 30f
            val d = 110f
            /**
             * Keeps the tile colour's RGB but sets alpha to 0x26, a faint tint behind the
             * full-colour icon.
             */
            c.fillRoundRect(cx - d / 2f, discY, d, d, 28f, (t.color and 0xFFFFFFL) or 0x26000000L)
            /**
             * The glyph is picked by list position, so reordering tiles changes which icon each
             * label gets.
             */
            when (k) {
                0 -> plateIcon(c, cx, discY + d / 2f, t.color)
                1 -> billIcon(c, cx, discY + d / 2f, t.color)
                else -> bellIcon(c, cx, discY + d / 2f, t.color)
            }

            // labels
            val enSize = fit(c, t.en, 36f, true, tileW - 24f)
            c.drawText(t.en, cx - c.textWidth(t.en, enSize, true) / 2f, discY + d + 62f, enSize, true, TEXT)
            val arSize = fit(c, t.ar, 32f, false, tileW - 24f)
            c.drawText(t.ar, cx - c.textWidth(t.ar, arSize, false) / 2f, discY + d + 108f, arSize, false, MUTED)
        }

    }

    // ------------------------------------------------------------------
    // Glyphs built from primitives, so no platform resources are involved.

    /** A plate with cutlery. */
    private fun plateIcon(c: ColorCanvas, cx: Float, cy: Float, color: Long) {
        c.fillOval(cx - 30f, cy - 30f, 60f, 60f, color)
        c.fillOval(cx - 19f, cy - 19f, 38f, 38f, WHITE)
        c.fillOval(cx - 13f, cy - 13f, 26f, 26f, color)
        // left fork
        c.line(cx - 44f, cy - 30f, cx - 44f, cy + 32f, 6f, color)
        c.line(cx - 51f, cy - 30f, cx - 51f, cy - 10f, 4f, color)
        c.line(cx - 37f, cy - 30f, cx - 37f, cy - 10f, 4f, color)
        // knife
        c.line(cx + 44f, cy - 30f, cx + 44f, cy + 32f, 7f, color)
    }

    /** A receipt. */
    private fun billIcon(c: ColorCanvas, cx: Float, cy: Float, color: Long) {
        c.fillRoundRect(cx - 28f, cy - 38f, 56f, 76f, 8f, color)
        for (k in 0..2) c.line(cx - 16f, cy - 18f + k * 16f, cx + 16f, cy - 18f + k * 16f, 5f, WHITE)
    }

    /** A service bell. */
    private fun bellIcon(c: ColorCanvas, cx: Float, cy: Float, color: Long) {
        // The rectangle squares off the dome's lower corners; the base bar sits 2 px below and the
        // small oval caps the top.
        c.fillRoundRect(cx - 32f, cy - 30f, 64f, 50f, 30f, color)
        c.fillRect(cx - 32f, cy - 2f, 64f, 22f, color)
        c.fillRoundRect(cx - 44f, cy + 22f, 88f, 12f, 6f, color)
        c.fillOval(cx - 7f, cy - 42f, 14f, 14f, color)
    }
}
