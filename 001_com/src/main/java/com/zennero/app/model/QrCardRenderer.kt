/*
 * Renders the shared card on the desktop. savePng wraps a BufferedImage's Graphics2D in
 * AwtColorCanvas, lets QrCardLayout.draw paint it and writes a PNG. All text goes through
 * layoutOf, which gives each code point the base font cannot show a fallback font. That font comes
 * from fallbackFor and is cached per Unicode script.
 */
package com.zennero.app.model

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.font.TextAttribute
import java.awt.font.TextLayout
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.File
import java.text.AttributedString
import javax.imageio.ImageIO

/**
 * Desktop renderer: draws [QrCardLayout] with [java.awt.Graphics2D] into a
 * [BufferedImage] and saves it as PNG.
 */
object QrCardRenderer {
    /**
     * Yields ImageIO.write's result, false when no PNG writer is found; any exception is printed
     * and also gives false. The image has no alpha channel, so draw's white fill sets the page
     * colour.
     */
    fun savePng(info: QrCardInfo, file: File): Boolean =
        try {
            val img = BufferedImage(
                QrCardLayout.WIDTH, QrCardLayout.HEIGHT, BufferedImage.TYPE_INT_RGB,
            )
            val g = img.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
            )
            // Because layoutOf measures with this Graphics' font render context, unrounded
            // advances keep textWidth consistent with what drawText paints.
            g.setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON,
            )
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            QrCardLayout.draw(AwtColorCanvas(g), info)
            g.dispose()
            file.parentFile?.mkdirs()
            ImageIO.write(img, "png", file)
        } catch (t: Throwable) {
            t.printStackTrace()
            false
        }

    // ---- text fallback -------------------------------------------------
    // Characters the base font can't display are drawn with the first
    // installed font that can, cached per Unicode script.

    /** Font families tried first, in order, before all other installed fonts. */
    private val preferredFallbacks = listOf(
        "Segoe UI", "Tahoma", "Nirmala UI", "Arial Unicode MS", "Arial",
    )
    private val fallbackByScript = HashMap<Character.UnicodeScript, Font?>()

    private val allFonts: List<Font> by lazy {
        val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val all = env.allFonts.toList()
        // Preferred families come first, then every installed font again; this is built once, on
        // the first fallback lookup.
        preferredFallbacks.mapNotNull { wanted ->
            all.firstOrNull { it.family.equals(wanted, ignoreCase = true) }
        } + all
    }

    @Synchronized
    private fun fallbackFor(codePoint: Int): Font? {
        // The font found for a script's first code point is reused for later code points of that
        // script without checking canDisplay again.
        val key = Character.UnicodeScript.of(codePoint)
        return fallbackByScript.getOrPut(key) {
            allFonts.firstOrNull { it.canDisplay(codePoint) }
        }
    }

    /**
     * Lay out [text] with font fallback and RTL bidi reordering. Lives here (not
     * in QrCardLayout) so the shared layout never has to touch AWT.
     */
    internal fun layoutOf(
        text: String,
        size: Float,
        bold: Boolean,
        g: Graphics2D,
    ): TextLayout {
        val style = if (bold) Font.BOLD else Font.PLAIN
        val base = Font(Font.SANS_SERIF, style, 12).deriveFont(size)
        val attr = AttributedString(text)
        attr.addAttribute(TextAttribute.FONT, base)

        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val n = Character.charCount(cp)
            // Whitespace stays in the base font; n spans surrogate pairs, so the attribute covers
            // both UTF-16 units of a supplementary character.
            if (!base.canDisplay(cp) && !Character.isWhitespace(cp)) {
                fallbackFor(cp)?.let {
                    attr.addAttribute(TextAttribute.FONT, it.deriveFont(style, size), i, i + n)
                }
            }
            i += n
        }
        // TextLayout reorders right-to-left runs for display; AttributedString rejects attributes
        // on empty text, which is why textWidth and drawText return early for it.
        return TextLayout(attr.iterator, g.fontRenderContext)
    }

    class AwtColorCanvas(
        private val g: Graphics2D,
        override val width: Int = QrCardLayout.WIDTH,
        override val height: Int = QrCardLayout.HEIGHT,
    ) : ColorCanvas {

        override fun drawImage(path: String, x: Float, y: Float, w: Float, h: Float, r: Float) {
            try {
                val src = ImageIO.read(File(path)) ?: return
                // Center-crop to fill (w,h), clipped to a rounded rect.
                val scale = maxOf(w / src.width, h / src.height)
                val sw = src.width * scale
                val sh = src.height * scale
                val old = g.clip
                // RoundRectangle2D takes arc diameters, so r * 2 makes r the corner radius.
                g.clip = RoundRectangle2D.Float(x, y, w, h, r * 2f, r * 2f)
                g.drawImage(
                    src,
                    AffineTransform(
                        scale.toDouble(), 0.0, 0.0, scale.toDouble(),
                        (x + (w - sw) / 2f).toDouble(), (y + (h - sh) / 2f).toDouble(),
                    ),
                    null,
                )
                g.clip = old
            } catch (_: Throwable) {
                // An unreadable image is skipped.
            }
        }

        private fun paint(color: Long) {
            // With the alpha flag the high byte becomes alpha, so 0x40FFFFFF paints white at about
            // 25 % opacity.
            g.color = Color(color.toInt(), true)
        }

        override fun fillRect(x: Float, y: Float, w: Float, h: Float, color: Long) {
            paint(color)
            g.fill(Rectangle2D.Float(x, y, w, h))
        }

        override fun fillRoundRect(x: Float, y: Float, w: Float, h: Float, r: Float, color: Long) {
            paint(color)
            g.fill(RoundRectangle2D.Float(x, y, w, h, r * 2f, r * 2f))
        }

        override fun strokeRoundRect(
            x: Float, y: Float, w: Float, h: Float, r: Float, stroke: Float, color: Long,
        ) {
            paint(color)
            // Stroke is state on the shared Graphics2D, so each outline method sets its own before
            // drawing.
            g.stroke = BasicStroke(stroke)
            g.draw(RoundRectangle2D.Float(x, y, w, h, r * 2f, r * 2f))
        }

        override fun fillOval(x: Float, y: Float, w: Float, h: Float, color: Long) {
            paint(color)
            g.fill(Ellipse2D.Float(x, y, w, h))
        }

        override fun line(x1: Float, y1: Float, x2: Float, y2: Float, stroke: Float, color: Long) {
            paint(color)
            g.stroke = BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(Line2D.Float(x1, y1, x2, y2))
        }

        override fun textWidth(text: String, size: Float, bold: Boolean): Float =
            if (text.isEmpty()) 0f else layoutOf(text, size, bold, g).advance

        override fun drawText(text: String, x: Float, baseline: Float, size: Float, bold: Boolean, color: Long) {
            if (text.isEmpty()) return
            paint(color)
            layoutOf(text, size, bold, g).draw(g, x, baseline)
        }
    }
}
