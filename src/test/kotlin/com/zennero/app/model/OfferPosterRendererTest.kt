/*
 * Renders an offer poster, with a QR matrix built from an offer link, to a PNG through
 * OfferPosterRenderer.savePng, then reads it back to check its size.
 */
package com.zennero.app.model

import com.zennero.app.data.TableQr
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class OfferPosterRendererTest {
    @Test
    fun `an offer poster is written as a 1080x1350 PNG`() {
        // The QR matrix encodes the offer link for shop abc, branch main and offer o1.
        val qr = TableQr.matrix(TableQr.offerUrl("abc", "main", "o1", "Sara", "+968 9000"))
        val info = OfferPosterInfo(
            "Grill", "", "Main", "9000", "Street 1", "", "", "Lunch", "", listOf("Rice", "Salad"),
            "OMR 5.000", "OMR 3.900", "-22%", "1 Jan", 0xFFB91C1C, 0xFF7F1D1D, 0xFFFACC15, qr,
        )
        // The nanoTime folder is unique per run. The test never creates it, so savePng has to make
        // the parent folder itself.
        val file = File(System.getProperty("java.io.tmpdir"), "rpos-poster-${System.nanoTime()}/offer.png")
        assertTrue(OfferPosterRenderer.savePng(info, file))
        val img = ImageIO.read(file)
        assertEquals(1080 to 1350, img.width to img.height)
        // The folder is removed only when the checks above pass.
        file.parentFile.deleteRecursively()
    }
}
