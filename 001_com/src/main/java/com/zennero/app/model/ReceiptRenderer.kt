package com.zennero.app.model

import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.RenderingHints
import java.awt.font.FontRenderContext
import java.awt.font.TextAttribute
import java.awt.font.TextLayout
import java.awt.image.BufferedImage
import java.io.File
import java.text.AttributedString
import javax.imageio.ImageIO

/**
 * Renders receipt layout code with Java2D onto a BufferedImage so Arabic / Bangla
 * text is shaped and rendered correctly. Produces a 1-bit raster for the printer.
 */
object ReceiptRenderer {

    // Anything darker than this becomes solid black on thermal.
    private const val LOGO_BLACK_BELOW = 215

    // Installed font families tried first when the primary face has no glyph
    // for Arabic / Bangla.
    private val preferredFallbacks = listOf("Nirmala UI", "Vrinda", "Shonar Bangla", "Segoe UI", "Tahoma", "Arial Unicode MS", "Arial")
    /**
     * The cache is keyed by script, not code point, so the first character seen from a script
     * picks the font for that whole script.
     */
    private val fallbackByScript = HashMap<Character.UnicodeScript, Font?>()
    /**
     * Preferred families come first, followed by every installed face, duplicates included. The
     * list is built once, on the first fallback lookup.
     */
    private val allFonts: List<Font> by lazy {
        val installed = GraphicsEnvironment.getLocalGraphicsEnvironment().allFonts.toList()
        val preferred = preferredFallbacks.mapNotNull { p -> installed.firstOrNull { it.family.equals(p, ignoreCase = true) } }
        preferred + installed
    }

    /**
     * Runs the layout twice. The first pass has no Graphics2D and only supplies the height the
     * lambda returns; it measures text as the drawing pass does, so lines wrap alike in both. The second pass draws onto an image of that height, which is at least 1, so
     * an empty layout still gives a valid image.
     */
    fun render(widthDots: Int, layout: (ReceiptCanvas) -> Float): MonoImage? = try {
        val probeH = layout(AwtCanvas(widthDots, null)).toInt().coerceAtLeast(1)
        val img = BufferedImage(widthDots, probeH, BufferedImage.TYPE_INT_ARGB)
        val g2 = img.createGraphics()
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // Grayscale text anti-aliasing; the result is binarised afterwards.
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g2.color = Color.WHITE
        g2.fillRect(0, 0, widthDots, probeH)
        g2.color = Color.BLACK
        layout(AwtCanvas(widthDots, g2))
        g2.dispose()

        // Pixels are stored row by row at index y * widthDots + x, and true means a black dot.
        // Luma uses 299/587/114 weights, so mid grey (128,128,128) gives 128, which is below 150
        // and prints black.
        val bits = BooleanArray(widthDots * probeH)
        for (y in 0 until probeH) {
            for (x in 0 until widthDots) {
                val rgb = img.getRGB(x, y)
                val r = (rgb shr 16) and 0xFF; val gg = (rgb shr 8) and 0xFF; val b = rgb and 0xFF
                val luma = (r * 299 + gg * 587 + b * 114) / 1000
                bits[y * widthDots + x] = luma < 150
            }
        }
        MonoImage(widthDots, probeH, bits)
    } catch (e: Throwable) {
        e.printStackTrace(); null
    }

    /**
     * Guards the shared HashMap when several renders run at once.
     */
    @Synchronized
    private fun fallbackFor(codePoint: Int): Font? {
        val script = Character.UnicodeScript.of(codePoint)
        // getOrPut does not keep a null result, so a script with no covering font is searched
        // again on every lookup.
        return fallbackByScript.getOrPut(script) { allFonts.firstOrNull { it.canDisplay(codePoint) } }
    }

    /** The drawing pass's text metrics (anti-aliased, fractional, as [render] sets them), for the measuring pass. */
    private val measureContext = FontRenderContext(null, true, true)

    private fun layoutOf(text: String, size: Float, bold: Boolean, g2: Graphics2D?): TextLayout {
        val style = if (bold) Font.BOLD else Font.PLAIN
        // Sizes below 8 are raised to 8.
        val base = Font("SansSerif", style, size.toInt().coerceAtLeast(8))
        val attr = AttributedString(text)
        attr.addAttribute(TextAttribute.FONT, base)
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i); val len = Character.charCount(cp)
            // Whitespace keeps the base font, so spacing does not depend on the fallback face.
            if (!base.canDisplay(cp) && !Character.isWhitespace(cp)) {
                // The range uses UTF-16 indices, so a surrogate pair gets a single run. Faces from
                // getAllFonts are 1 point, so deriveFont sets them to the base size.
                fallbackFor(cp)?.let { f -> attr.addAttribute(TextAttribute.FONT, f.deriveFont(style, base.size2D), i, i + len) }
            }
            i += len
        }
        return TextLayout(attr.iterator, g2?.fontRenderContext ?: measureContext)
    }

    private class AwtCanvas(override val width: Int, private val g2: Graphics2D?) : ReceiptCanvas {
        override fun textWidth(text: String, size: Float, bold: Boolean): Float = when {
            text.isEmpty() -> 0f
            else -> layoutOf(text, size, bold, g2).advance
        }
        override fun drawText(text: String, x: Float, baseline: Float, size: Float, bold: Boolean) {
            if (g2 == null || text.isEmpty()) return
            g2.color = Color.BLACK
            // TextLayout handles RTL ordering + Arabic shaping; per-run fallback ensures coverage.
            layoutOf(text, size, bold, g2).draw(g2, x, baseline)
        }
        override fun fillRect(x: Float, y: Float, w: Float, h: Float) {
            if (g2 == null) return; g2.color = Color.BLACK
            // Each side is at least one dot, so hairlines still print.
            g2.fillRect(x.toInt(), y.toInt(), w.toInt().coerceAtLeast(1), h.toInt().coerceAtLeast(1))
        }
        /**
         * Returns the height used even when g2 is null, so the measuring pass reserves room for
         * the logo. A missing, unreadable, empty or failing image returns 0.
         */
        override fun drawImage(path: String, centerX: Float, top: Float, maxW: Float, maxH: Float): Float {
            try {
                val file = File(path)
                if (!file.exists()) return 0f
                val src = ImageIO.read(file) ?: return 0f
                if (src.width <= 0 || src.height <= 0) return 0f
                // Flatten any transparency onto white (avoids PNG alpha read as black).
                val white = BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_RGB)
                val wg = white.createGraphics(); wg.color = Color.WHITE
                wg.fillRect(0, 0, src.width, src.height); wg.drawImage(src, 0, 0, null); wg.dispose()
                // Tight-crop to dark content so a PNG with large transparent
                // padding isn't centred and cut off.
                val threshold = 235
                var left = white.width; var top0 = white.height; var right = -1; var bottom = -1
                for (y in 0 until white.height) for (x in 0 until white.width) {
                    val p = white.getRGB(x, y)
                    val l = ((p shr 16) and 255) * 299 + ((p shr 8) and 255) * 587 + (p and 255) * 114
                    if (l / 1000 < threshold) {
                        if (x < left) left = x; if (x > right) right = x
                        if (y < top0) top0 = y; if (y > bottom) bottom = y
                    }
                }
                // If no pixel is darker than 235, right stays at -1 and the whole image is kept.
                val logo = if (right < left || bottom < top0) white
                    else white.getSubimage(left, top0, right - left + 1, bottom - top0 + 1)
                // Fits within both limits and may enlarge: 200x100 into 384x120 gives s = 1.2, so
                // 240x120.
                val s = minOf(maxW / logo.width, maxH / logo.height)
                val w = (logo.width * s).toInt(); val h = (logo.height * s).toInt()
                val x = (centerX - w / 2).toInt()
                if (g2 != null && w > 0 && h > 0) {
                    val scaled = logo.getScaledInstance(w, h, Image.SCALE_AREA_AVERAGING)
                    val m = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                    val mg = m.createGraphics(); mg.drawImage(scaled, 0, 0, null); mg.dispose()
                    // Threshold to crisp 1-bit black/white so the thermal head
                    // prints light parts instead of dropping them as grey.
                    for (yy in 0 until h) for (xx in 0 until w) {
                        val p = m.getRGB(xx, yy)
                        val l = ((p shr 16) and 255) * 299 + ((p shr 8) and 255) * 587 + (p and 255) * 114
                        m.setRGB(xx, yy, if (l / 1000 < LOGO_BLACK_BELOW) 0x000000 else 0xFFFFFF)
                    }
                    g2.drawImage(m, x, top.toInt(), null)
                }
                return h.toFloat()
            } catch (e: Exception) { return 0f }
        }

        /**
         * Returns nothing, so the watermark never adds height and never draws in the measuring
         * pass. Errors are ignored.
         */
        override fun drawWatermark(path: String, centerX: Float, centerY: Float, maxW: Float, maxH: Float) {
            if (g2 == null) return
            try {
                val f = File(path).let { if (it.exists()) it else null } ?: return
                val src = ImageIO.read(f) ?: return
                if (src.width <= 0 || src.height <= 0) return
                val s = minOf(maxW / src.width, maxH / src.height)
                val w = (src.width * s).toInt(); val h = (src.height * s).toInt()
                if (w <= 0 || h <= 0) return
                // Draw the scaled watermark onto a white canvas first
                // (flattens any alpha), then plot only its dark pixels.
                val canvas = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                val cg = canvas.createGraphics()
                cg.color = Color.WHITE; cg.fillRect(0, 0, w, h)
                cg.drawImage(src.getScaledInstance(w, h, Image.SCALE_AREA_AVERAGING), 0, 0, null)
                cg.dispose()
                val x0 = (centerX - w / 2f).toInt(); val y0 = (centerY - h / 2f).toInt()
                g2.color = Color.BLACK
                // Only plot pixels selected by the watermark pattern that are dark
                // in the logo, so the white background is not painted.
                for (yy in 0 until h) for (xx in 0 until w) {
                    val px = x0 + xx; val py = y0 + yy
                    // The pattern is tested at page coordinates, not logo coordinates, so it lines
                    // up with the rest of the receipt.
                    if (!watermarkDot(px, py)) continue
                    // keep only the (dark) logo pixels
                    val p = canvas.getRGB(xx, yy)
                    val lum = ((p shr 16) and 255) * 299 + ((p shr 8) and 255) * 587 + (p and 255) * 114
                    if (lum / 1000 < LOGO_BLACK_BELOW) g2.fillRect(px, py, 1, 1)
                }
            } catch (e: Exception) { }
        }
    }
}
