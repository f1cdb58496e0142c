/*
 * Builds a PDF in memory from drawing calls that use top-down coordinates, flipping each y against
 * PAGE_H because PDF measures y from the bottom. Each page is a text content stream built up by
 * these calls. Bitmaps are kept once in a shared image list and stamped as image masks. Text with
 * characters that Helvetica's WinAnsi encoding lacks is rendered through ReceiptRenderer into such
 * a bitmap when possible. toBytes then writes the catalog, fonts, images and pages in a fixed
 * object order, followed by the cross-reference table.
 */
package com.zennero.app.data

import com.zennero.app.model.MonoImage
import com.zennero.app.model.ReceiptRenderer

/**
 * A tiny dependency-free PDF writer for receipts. It uses the
 * built-in Helvetica fonts, so it needs no font files.
 */
class SimplePdfWriter {
    /**
     * One content stream per page; drawing calls other than text always append to the last page.
     */
    private val pages = mutableListOf<StringBuilder>()
    /**
     * An image's position plus one is its /Im number, and also its order among the image objects
     * in toBytes, so entries are only ever appended.
     */
    private val images = mutableListOf<MonoImage>()
    /**
     * Keyed by size|bold|text so a repeated rasterized string shares one image object.
     */
    private val imageIds = HashMap<String, Int>() // key -> Im id (image reuse)
    private val textImages = HashMap<String, TextImage?>()

    val pageCount: Int get() = pages.size

    fun newPage() { pages.add(StringBuilder()) }

    private fun page(index: Int = pages.lastIndex): StringBuilder {
        if (pages.isEmpty()) newPage()
        // An index taken while there were no pages yet refers to the page just created
        return pages[index.coerceAtLeast(0)]
    }

    /**
     * Splits 0xRRGGBB into 0–1 components; for example, 0x1E293B becomes "0.118 0.161 0.231".
     */
    private fun rgb(color: Int): String {
        val r = (color shr 16 and 0xFF) / 255f
        val g = (color shr 8 and 0xFF) / 255f
        val b = (color and 0xFF) / 255f
        return "${n(r)} ${n(g)} ${n(b)}"
    }

    /**
     * The US locale keeps '.' as the decimal point, and trailing zeros are trimmed: 1.0 becomes
     * "1.000", then "1", and 0.5 becomes "0.5".
     */
    private fun n(v: Float): String = "%.3f".format(java.util.Locale.US, v).trimEnd('0').trimEnd('.')

    /** Text with characters Helvetica's WinAnsi encoding can't show
     *  is rasterized to a bitmap stamp at the requested size. */
    private fun needsRaster(s: String): Boolean =
        s.any { it.code > 0xFF && it !in WIN_ANSI_EXTRAS }

    fun text(x: Float, y: Float, s: String, size: Float = 10f, bold: Boolean = false,
             color: Int = 0x1E293B, pageIndex: Int = pages.lastIndex) {
        // The stamp is scaled by the cm matrix to w×h points; its top sits size*ASCENT above y,
        // which undoes the offset that rasterize passes to drawText.
        if (needsRaster(s)) {
            val key = "$size|$bold|$s"
            val ti = textImages.getOrPut(key) { rasterize(s, size, bold) }
            // When rasterizing returns null, this falls through to the Helvetica path, where
            // escape turns unmappable characters into '?'.
            if (ti != null) {
                val imId = imageIds.getOrPut(key) {
                    images.add(ti.image)
                    // The size after the add is the new 1-based id.
                    images.size
                }
                val w = ti.image.width / SCALE
                val h = ti.image.height / SCALE
                val base = y - size * ASCENT
                page(pageIndex).append(
                    "q ${rgb(color)} rg ${n(w)} 0 0 ${n(h)} ${n(x)} ${n(PAGE_H - base - h)} cm /Im$imId Do Q\n"
                )
                return
            }
        }
        // F1 and F2 are bound to font objects 3 and 4 in toBytes.
        val font = if (bold) "F2" else "F1"
        page(pageIndex).append(
            "BT /$font ${n(size)} Tf ${rgb(color)} rg ${n(x)} ${n(PAGE_H - y)} Td (${escape(s)}) Tj ET\n"
        )
    }

    /** Draws a mono bitmap at [widthPt] points wide. */
    fun image(img: MonoImage, x: Float, y: Float, widthPt: Float, color: Int = 0x000000) {
        // Reuse is by identity, so an equal but distinct MonoImage gets a new image object.
        val id = images.indexOfFirst { it === img }.let {
            if (it >= 0) it + 1 else { images.add(img); images.size }
        }
        // Keeps the aspect ratio: a 200×100 px image drawn 50 pt wide is 25 pt tall.
        val h = img.height * widthPt / img.width
        page().append(
            "q ${rgb(color)} rg ${n(widthPt)} 0 0 ${n(h)} ${n(x)} ${n(PAGE_H - y - h)} cm /Im$id Do Q\n"
        )
    }

    fun textRight(xRight: Float, y: Float, s: String, size: Float = 10f, bold: Boolean = false, color: Int = 0x1E293B) {
        text(xRight - width(s, size, bold), y, s, size, bold, color)
    }

    fun fillRect(x: Float, y: Float, w: Float, h: Float, color: Int) {
        // The re operator takes the lower-left corner, hence PAGE_H - y - h.
        page().append("${rgb(color)} rg ${n(x)} ${n(PAGE_H - y - h)} ${n(w)} ${n(h)} re f\n")
    }

    fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int = 0xE2E8F0, lineWidth: Float = 0.7f) {
        page().append("${rgb(color)} RG ${n(lineWidth)} w ${n(x1)} ${n(PAGE_H - y1)} m ${n(x2)} ${n(PAGE_H - y2)} l S\n")
    }

    fun width(s: String, size: Float, bold: Boolean = false): Float {
        // Falls back to the table below when measuring fails.
        if (needsRaster(s)) measure(s, size, bold)?.let { return it }
        var units = 0
        for (c in s) {
            // Approximate advance widths in thousandths of an em; the first matching branch wins.
            // "Hi" at 10 pt is (690 + 240) * 10 / 1000 = 9.3 pt, or 9.765 pt in bold.
            units += when {
                c == ' ' || c == '.' || c == ',' || c == ':' || c == ';' || c == '!' || c == '|' -> 278
                c == 'i' || c == 'j' || c == 'l' || c == 'I' || c == '\'' -> 240
                c == 'f' || c == 't' || c == 'r' || c == '(' || c == ')' || c == '-' || c == '/' -> 333
                c.isDigit() -> 556
                c == 'm' || c == 'w' || c == 'M' || c == 'W' || c == '%' || c == '@' -> 860
                c.isUpperCase() -> 690
                else -> 556
            }
        }
        return units * size / 1000f * (if (bold) 1.05f else 1.0f)
    }

    fun fit(s: String, maxWidth: Float, size: Float, bold: Boolean = false): String {
        if (width(s, size, bold) <= maxWidth) return s
        var cut = s.length
        // Drops one character at a time until the text plus "..." fits. If nothing fits, cut
        // reaches 0 and only "..." is returned.
        while (cut > 0 && width(s.substring(0, cut) + "...", size, bold) > maxWidth) cut--
        return s.substring(0, cut).trimEnd() + "..."
    }

    private class TextImage(val image: MonoImage, val widthPt: Float)
    private val measured = HashMap<String, Float?>()

    /** Real glyph-advance width in PDF points, measured through the shared renderer. */
    private fun measure(s: String, size: Float, bold: Boolean): Float? =
        measured.getOrPut("$size|$bold|$s") {
            var w: Float? = null
            /**
             * Renders a 1-pixel-wide canvas only to reach textWidth; the width is read at SCALE
             * and divided back into points.
             */
            val ok = ReceiptRenderer.render(1) { c ->
                w = c.textWidth(s, size * SCALE, bold)
                1f
            }
            if (ok != null) w?.let { it / SCALE } else null
        }

    private fun rasterize(s: String, size: Float, bold: Boolean): TextImage? {
        val widthPt = measure(s, size, bold) ?: return null
        // Adds 4 pixels to the measured width.
        val width = (widthPt * SCALE).toInt() + 4
        val img = ReceiptRenderer.render(width) { c ->
            c.drawText(s, 0f, size * SCALE * ASCENT, size * SCALE, bold)
            size * SCALE * LINE
        } ?: return null
        return TextImage(img, widthPt)
    }

    private fun escape(s: String): String {
        val sb = StringBuilder()
        for (c in s) {
            // Parentheses and backslashes delimit PDF literal strings and are escaped. Tabs and
            // line breaks become spaces, and '•', '–' and '—' map to WinAnsi codes 0x95–0x97.
            when (c) {
                '(', ')', '\\' -> sb.append('\\').append(c)
                '\n', '\r', '\t' -> sb.append(' ')
                else -> {
                    val mapped = WIN_ANSI_EXTRAS[c] ?: when (c.code) {
                        in 0x20..0xFF -> c
                        else -> '?'
                    }
                    sb.append(mapped)
                }
            }
        }
        return sb.toString()
    }

    /** 1-bit ImageMask data: 1 bit = nothing, 0 bit = paint (in fill color). */
    private fun maskBytes(img: MonoImage): ByteArray {
        // Rows are padded to whole bytes and start all-ones (no paint). Each dot clears its bit,
        // most significant bit first: for a 10-px width, rowBytes is 2 and x = 10 clears 0x20 in
        // the row's second byte.
        val rowBytes = (img.width + 7) / 8
        val out = ByteArray(rowBytes * img.height) { 0xFF.toByte() }
        for (y in 0 until img.height) for (x in 0 until img.width) {
            if (img.dots[y * img.width + x]) {
                val idx = y * rowBytes + x / 8
                out[idx] = (out[idx].toInt() and (0x80 ushr (x % 8)).inv()).toByte()
            }
        }
        return deflate(out)
    }

    private fun deflate(data: ByteArray): ByteArray {
        // Deflater's default zlib wrapping is the format that FlateDecode reads.
        val d = java.util.zip.Deflater(java.util.zip.Deflater.BEST_COMPRESSION)
        d.setInput(data); d.finish()
        val bos = java.io.ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (!d.finished()) bos.write(buf, 0, d.deflate(buf))
        // end() releases the deflater's native memory.
        d.end()
        return bos.toByteArray()
    }

    fun toBytes(): ByteArray {
        if (pages.isEmpty()) newPage()
        val out = java.io.ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        // Numbering is 1 catalog, 2 page tree, 3 and 4 fonts, then images, then a page/content
        // pair per page. With 2 images and 2 pages, images are 5 and 6, pages 7 and 9, and
        // contents 8 and 10. The obj calls below must follow this order because ids are assigned
        // by call count.
        val first = 5 // objects 1-4: catalog, pages, f1, f2
        val firstPage = first + images.size
        val kids = pages.indices.joinToString(" ") { "${firstPage + it * 2} 0 R" }
        val imRefs = if (images.isEmpty()) "" else
            " /XObject << " + images.indices.joinToString(" ") { "/Im${it + 1} ${first + it} 0 R" } + " >>"

        // ISO-8859-1 writes every char below 0x100 as one byte, so the WinAnsi codes from escape
        // reach the file unchanged.
        fun write(s: String) { out.write(s.toByteArray(Charsets.ISO_8859_1)) }
        fun obj(dict: String, stream: ByteArray? = null) {
            // The offset is taken before writing, so it points at "N 0 obj" for the xref table.
            offsets += out.size()
            val id = offsets.size
            write("$id 0 obj\n$dict\n")
            if (stream != null) { write("stream\n"); out.write(stream); write("\nendstream\n") }
            write("endobj\n")
        }

        write("%PDF-1.4\n%âãÏÓ\n")
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>")
        for (img in images) {
            val data = maskBytes(img)
            obj(
                "<< /Type /XObject /Subtype /Image /Width ${img.width} /Height ${img.height} " +
                    "/ImageMask true /BitsPerComponent 1 /Decode [0 1] /Interpolate true " +
                    "/Filter /FlateDecode /Length ${data.size} >>", data
            )
        }
        pages.forEachIndexed { i, content ->
            val contentObj = firstPage + i * 2 + 1
            obj(
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${n(PAGE_W)} ${n(PAGE_H)}] " +
                    "/Resources << /Font << /F1 3 0 R /F2 4 0 R >>$imRefs >> /Contents $contentObj 0 R >>"
            )
            val raw = content.toString().toByteArray(Charsets.ISO_8859_1)
            val data = deflate(raw)
            obj("<< /Length ${data.size} /Filter /FlateDecode >>", data)
        }

        val xrefStart = out.size()
        // Entry 0 is the mandatory free entry, so Size counts one more than the objects written.
        write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { write(String.format(java.util.Locale.US, "%010d 00000 n \n", it)) }
        write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xrefStart\n%%EOF\n")
        return out.toByteArray()
    }

    companion object {
        /**
         * A4 page size in points.
         */
        const val PAGE_W = 595f
        const val PAGE_H = 842f

        // Rasterization of glyphs the base-14 fonts can't encode.
        private const val SCALE = 4f          // render scale for crisp stamps
        private const val ASCENT = 1.05f      // cap-height offset within a line
        private const val LINE = 1.4f         // line height factor

        // Glyph substitutions WinAnsi encoding has.
        private val WIN_ANSI_EXTRAS = mapOf('•' to '\u0095', '–' to '\u0096', '—' to '\u0097')
    }
}
