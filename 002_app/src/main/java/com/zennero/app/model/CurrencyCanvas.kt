/*
 * Wraps another ReceiptCanvas so that text containing the currency token is split around each
 * match. Plain segments go to the wrapped canvas, and each match is replaced by a glyph painted as
 * small filled rectangles built from OmrSymbol's run table. textWidth and drawText walk the
 * matches in the same order and advance by the same amount per symbol, so measured widths agree
 * with drawn positions. Images, watermarks, rectangles and width pass through unchanged.
 */
package com.zennero.app.model

import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Decorator that draws the Omani rial symbol in place of the currency token ("OMR" or "ر.ع",
 * see [OmrSymbol.token]) and delegates everything else to [inner].
 *
 * Text without the token is passed straight through to [inner]; text around a token is measured
 * and drawn by [inner] piece by piece.
 *
 * Layout note: the drawn symbol advances the pen by its width plus a gap, so text that follows
 * it lands after it without overlap.
 */
class CurrencyCanvas(private val inner: ReceiptCanvas) : ReceiptCanvas {

    /**
     * The symbol is 62% of the font size tall, and its width follows ASPECT. At size 20 it is 12.4
     * tall and 24.8 wide, with a 4.4 gap after it.
     */
    private fun symbolHeight(size: Float): Float = size * 0.62f
    private fun symbolWidth(size: Float): Float = symbolHeight(size) * OmrSymbol.ASPECT
    private fun gap(size: Float): Float = size * 0.22f

    override fun textWidth(text: String, size: Float, bold: Boolean): Float {
        // Text without any token is measured by the wrapped canvas in one call, skipping the
        // per-segment splitting.
        if (!OmrSymbol.token.containsMatchIn(text)) return inner.textWidth(text, size, bold)
        var w = 0f
        var last = 0
        OmrSymbol.token.findAll(text).forEach { m ->
            if (m.range.first > last) w += inner.textWidth(text.substring(last, m.range.first), size, bold)
            // Each match adds symbol width plus gap, the same advance drawText uses. At size 20
            // that is 29.2 per token.
            w += symbolWidth(size) + gap(size)
            last = m.range.last + 1
        }
        if (last < text.length) w += inner.textWidth(text.substring(last), size, bold)
        return w
    }

    override fun drawText(text: String, x: Float, baseline: Float, size: Float, bold: Boolean) {
        if (!OmrSymbol.token.containsMatchIn(text)) {
            inner.drawText(text, x, baseline, size, bold)
            return
        }
        var cx = x
        var last = 0
        OmrSymbol.token.findAll(text).forEach { m ->
            if (m.range.first > last) {
                val part = text.substring(last, m.range.first)
                inner.drawText(part, cx, baseline, size, bold)
                // The pen moves by the wrapped canvas's own measurement of the segment, which
                // keeps drawn positions in step with textWidth.
                cx += inner.textWidth(part, size, bold)
            }
            drawSymbol(cx, baseline, size)
            cx += symbolWidth(size) + gap(size)
            last = m.range.last + 1
        }
        if (last < text.length) inner.drawText(text.substring(last), cx, baseline, size, bold)
    }

    /** Paints the symbol row by row as filled runs from [OmrSymbol.rows], scaled to [size]. */
    private fun drawSymbol(x: Float, baseline: Float, size: Float) {
        val h = symbolHeight(size)
        val w = symbolWidth(size)
        val top = baseline - h
        val rows = OmrSymbol.rows
        // There is one band per whole unit of height. At height 12.4 this gives 13 bands about
        // 0.95 tall, each filled at least 1 tall.
        val ry = ceil(h).toInt().coerceAtLeast(1)
        val rh = h / ry
        for (ty in 0 until ry) {
            // Each band samples the grid row at its centre; for example, band 0 of 13 reads row 2.
            // The clamp keeps the index inside rows.
            val src = (((ty + 0.5f) * OmrSymbol.MASK_H / ry).toInt()).coerceIn(0, OmrSymbol.MASK_H - 1)
            val runs = rows[src]
            var i = 0
            while (i + 1 < runs.size) {
                // Grid columns scale linearly to the symbol width, so a run starting at column 60
                // begins half-way across the symbol.
                val rx = x + runs[i] * w / OmrSymbol.MASK_W
                val rw = (runs[i + 1] * w / OmrSymbol.MASK_W)
                inner.fillRect(rx, top + ty * rh, rw.coerceAtLeast(1f), rh.coerceAtLeast(1f))
                i += 2
            }
        }
    }

    /**
     * Everything else is forwarded unchanged to the wrapped canvas.
     */
    override val width: Int get() = inner.width
    override fun fillRect(x: Float, y: Float, w: Float, h: Float) = inner.fillRect(x, y, w, h)
    override fun drawImage(path: String, centerX: Float, top: Float, maxW: Float, maxH: Float): Float =
        inner.drawImage(path, centerX, top, maxW, maxH)
    override fun drawWatermark(path: String, centerX: Float, centerY: Float, maxW: Float, maxH: Float) =
        inner.drawWatermark(path, centerX, centerY, maxW, maxH)
}
