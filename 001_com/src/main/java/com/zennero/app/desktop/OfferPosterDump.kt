/*
 * Builds two sample offer posters and writes each as a PNG into the output directory, which
 * defaults to "offer-previews". One QR matrix and one item list are shared by both, and the nested
 * info() function fills an OfferPosterInfo from fixed sample text, the logo path in args[1], a
 * per-call photo path and a palette's three colours.
 */
package com.zennero.app.desktop

import com.zennero.app.data.OfferPalettes
import com.zennero.app.data.TableQr
import com.zennero.app.model.OfferPosterInfo
import com.zennero.app.model.OfferPosterRenderer
import java.io.File

/**
 * Writes sample offer posters as PNGs for verification.
 * Args: [out-dir] [logo-path] [photo-path]
 */
fun main(args: Array<String>) {
    // The directory is created up front so both savePng calls have a folder to write into.
    val out = File(args.firstOrNull() ?: "offer-previews").apply { mkdirs() }
    // The matrix is computed once and reused by both posters.
    val qr = TableQr.matrix(
        TableQr.offerUrl("abcdefghijkmnpqrstuv", "main", "k7m2x9ab", "Sample Customer", "96890000000")
    )
    val items = listOf("Chicken Mandi (full)", "Rice + salad", "2 x Kinza Cola")

    fun info(palette: Int, photoPath: String, titleAr: String): OfferPosterInfo {
        // The palette index picks a triple whose first, second and third values are passed in that
        // order as the poster's colours.
        val pal = OfferPalettes.of(palette)
        return OfferPosterInfo(
            "DEMO GRILL HOUSE",
            "دار المشاوي التجريبية",
            "Main Branch",
            "9000 0000",
            "1 Example Street, Sample City",
            args.getOrNull(1) ?: "",
            photoPath,
            "Family Lunch Offer",
            titleAr,
            items,
            "OMR 5.500",
            "OMR 3.900",
            "-30%",
            "25 Oct 2026",
            pal.first,
            pal.second,
            pal.third,
            qr,
        )
    }

    // palette 0 with photo and Arabic title, palette 1 without photo
    OfferPosterRenderer.savePng(info(0, args.getOrNull(2) ?: "", "عرض الغداء العائلي"), File(out, "offer-red.png"))
    OfferPosterRenderer.savePng(info(1, "", ""), File(out, "offer-blue-nophoto.png"))
}
