package com.zennero.app.data

/**
 * Six colour palettes for offers, each a triple of colours packed as
 * 0xAARRGGBB longs.
 */
object OfferPalettes {

    /**
     * Offers store a position in this list, so reordering or inserting entries recolours saved
     * offers.
     */
    val all: List<Triple<Long, Long, Long>> = listOf(
        Triple(0xFFB91C1C, 0xFF7F1D1D, 0xFFFFD84A), // red
        Triple(0xFF1D4ED8, 0xFF1E3A8A, 0xFFFFD84A), // blue
        Triple(0xFF15803D, 0xFF14532D, 0xFFFDE047), // green
        Triple(0xFF7E22CE, 0xFF4C1D95, 0xFFFDE047), // purple
        Triple(0xFFEA580C, 0xFF9A3412, 0xFFFFF3B0), // orange
        Triple(0xFF0F172A, 0xFF020617, 0xFFFBBF24), // slate
    )

    /** Palette for the given palette index, clamped so a stale value never crashes. */
    fun of(index: Int): Triple<Long, Long, Long> = all[index.coerceIn(0, all.lastIndex)]
}
