/*
 * Turns a stored shop image into the text of the QR code it contains, and turns text back into a
 * bare module matrix for drawing. Decoding loads the image, pads it and flattens transparency,
 * then tries ZXing first normally and then inverted. Results, failures included, are cached per
 * path and modification time, so the costly decode runs once per file revision.
 */
package com.zennero.app.model

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zennero.app.data.LogoLoader
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Local QR handling: decodes the QR code held in a shop image and encodes text into a
 * QR module matrix.
 */
object PayQr {
    /**
     * The map is shared across callers, hence the concurrent map. Entries for older file revisions
     * are never removed.
     */
    private val texts = ConcurrentHashMap<String, String>()

    /**
     * If reading the modification time throws, the key falls back to the path plus 0.
     */
    private fun key(path: String): String = path + "|" + runCatching { File(path).lastModified() }.getOrDefault(0L)

    /** Decoded QR text of the image at [path], cached per file revision. Null when the image
     *  holds no readable QR. */
    fun text(path: String?): String? {
        if (path.isNullOrBlank()) return null
        val k = key(path)
        // An empty cached value marks an earlier failure, so this returns null without decoding
        // again until the file's modification time changes.
        texts[k]?.let { return it.ifEmpty { null } }
        // Any exception while loading or decoding is treated the same as finding no QR.
        val decoded = runCatching { decode(path) }.getOrNull()
        // Failed decodes are cached as empty text.
        texts[k] = decoded ?: ""
        return decoded
    }

    private fun decode(path: String): String? {
        val bmp = LogoLoader.load(path) ?: return null
        val w = bmp.width
        val h = bmp.height
        if (w <= 0 || h <= 0 || w.toLong() * h > 25_000_000) return null // sanity bound
        val raw = IntArray(w * h)
        bmp.readPixels(raw, 0, 0, w, h)
        // Pad the image with opaque white and map transparent pixels (alpha < 128) to white.
        val pad = 40
        val pw = w + 2 * pad
        val ph = h + 2 * pad
        val px = IntArray(pw * ph) { 0xFFFFFFFF.toInt() }
        for (y in 0 until h) for (x in 0 until w) {
            val c = raw[y * w + x]
            px[(y + pad) * pw + x + pad] =
                if ((c ushr 24) < 128) 0xFFFFFFFF.toInt() else (c or -0x1000000)
        }
        val hints = mapOf(
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        )
        val source = RGBLuminanceSource(pw, ph, px)
        // Decode failures throw, so the first failure falls through to a second attempt on the
        // inverted luminance.
        return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text }.getOrElse {
            // Dark-background / inverted images: retry inverted.
            runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source.invert())), hints).text }.getOrNull()
        }
    }

    /** [row][col] QR module matrix for [text] at [level], without quiet zone. */
    fun matrix(text: String, level: ErrorCorrectionLevel): Array<BooleanArray> {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to level,
            EncodeHintType.MARGIN to 0,
        )
        // With a requested size of zero, each module maps to one cell of the bit matrix, so the
        // result is the bare module grid.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        // BitMatrix is read as x then y, and this copies it into row-major arrays.
        return Array(m.height) { y -> BooleanArray(m.width) { x -> m.get(x, y) } }
    }
}
