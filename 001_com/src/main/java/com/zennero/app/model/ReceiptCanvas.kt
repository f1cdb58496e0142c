package com.zennero.app.model

/**
 * Drawing surface a receipt layout is rendered onto.
 */
interface ReceiptCanvas {
    /** Content width in px. */
    val width: Int

    /**
     * Draw a watermark image centered at [centerX]/[centerY], fitted within [maxW]/[maxH].
     * Default no-op.
     */
    fun drawWatermark(path: String, centerX: Float, centerY: Float, maxW: Float, maxH: Float) {}

    /** Rendered string width in px. */
    fun textWidth(text: String, size: Float, bold: Boolean): Float

    /** Draw one line of text at the given baseline. */
    fun drawText(text: String, x: Float, baseline: Float, size: Float, bold: Boolean)

    /** Solid rectangle. */
    fun fillRect(x: Float, y: Float, w: Float, h: Float)

    /**
     * Draw an image file centered at [centerX], starting at [top], fitted within
     * [maxW]/[maxH]. Returns its rendered height.
     */
    fun drawImage(path: String, centerX: Float, top: Float, maxW: Float, maxH: Float): Float
}
