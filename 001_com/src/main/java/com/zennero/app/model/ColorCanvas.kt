/*
 * Declares the drawing operations a renderer relies on, with every color passed as a Long and all
 * geometry as Float values.
 */
package com.zennero.app.model

// Drawing surface abstraction
interface ColorCanvas {
    val width: Int
    val height: Int

    fun fillRect(x: Float, y: Float, w: Float, h: Float, color: Long)
    fun fillRoundRect(x: Float, y: Float, w: Float, h: Float, r: Float, color: Long)
    fun strokeRoundRect(x: Float, y: Float, w: Float, h: Float, r: Float, stroke: Float, color: Long)
    fun fillOval(x: Float, y: Float, w: Float, h: Float, color: Long)
    fun line(x1: Float, y1: Float, x2: Float, y2: Float, stroke: Float, color: Long)
    fun textWidth(text: String, size: Float, bold: Boolean): Float
    fun drawText(text: String, x: Float, baseline: Float, size: Float, bold: Boolean, color: Long)
    /**
     * The default body does nothing, so implementations without image support need not override
     * it.
     */
    fun drawImage(path: String, x: Float, y: Float, w: Float, h: Float, r: Float) {}
}
