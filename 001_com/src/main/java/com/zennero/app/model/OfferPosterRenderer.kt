/*
 * Saves an offer poster as a PNG file. It creates an RGB image at the layout's fixed canvas size,
 * turns on antialiasing and quality hints, lets OfferPosterLayout draw onto it through an AWT
 * canvas, and then writes the file.
 */
package com.zennero.app.model

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Desktop (AWT) PNG export of the offer poster. The whole look is defined by
 * [OfferPosterLayout]; this only wires it to a java.awt raster canvas.
 */
object OfferPosterRenderer {

    /**
     * Returns the result of ImageIO.write. If anything throws, including Errors since Throwable is
     * caught, it prints the stack trace and returns false.
     */
    fun savePng(info: OfferPosterInfo, file: File): Boolean = try {
        val w = OfferPosterLayout.WIDTH
        val h = OfferPosterLayout.HEIGHT
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        OfferPosterLayout.draw(QrCardRenderer.AwtColorCanvas(g, w, h), info)
        g.dispose()
        // Creates any missing parent folders. A bare file name has no parent, so this step is
        // skipped.
        file.parentFile?.mkdirs()
        ImageIO.write(img, "png", file)
    } catch (e: Throwable) {
        e.printStackTrace()
        false
    }
}
