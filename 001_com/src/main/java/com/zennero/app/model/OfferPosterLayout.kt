package com.zennero.app.model

/**
 * Offer-poster layout on a 1080×1350 design canvas, drawn through [ColorCanvas].
 * [OfferPosterRenderer] uses it for the PNG export.
 */
object OfferPosterLayout {

    const val WIDTH = 1080
    const val HEIGHT = 1350

    private const val WHITE = 0xFFFFFFFF
    private const val SOFT = 0xE6FFFFFF
    private const val DARK = 0xFF0F172A

    /** Largest size ≤ [max] that fits [maxW] px. */
    private fun fit(c: ColorCanvas, text: String, max: Float, bold: Boolean, maxW: Float): Float {
        var s = max
        // Shrinks in 2 px steps and stops at 14, so text still too wide at 14 px is drawn at 14
        // and can overflow maxW.
        while (s > 14f && c.textWidth(text, s, bold) > maxW) s -= 2f
        return s
    }

    private fun centered(
        c: ColorCanvas, text: String, baseline: Float, max: Float, bold: Boolean,
        color: Long, maxW: Float = c.width - 120f,
    ): Float {
        // Blank text draws nothing and returns 0 instead of a size.
        if (text.isBlank()) return 0f
        val s = fit(c, text, max, bold, maxW)
        c.drawText(text, (c.width - c.textWidth(text, s, bold)) / 2f, baseline, s, bold, color)
        return s
    }

    fun draw(c: ColorCanvas, info: OfferPosterInfo) {
        val W = c.width.toFloat()
        val H = c.height.toFloat()

        // ---------- Background: vivid gradient + soft glow orbs ----------
        c.fillRect(0f, 0f, W, H, info.deep)
        c.fillOval(W * 0.35f, -W * 0.45f, W * 1.2f, W * 1.2f, info.main)
        c.fillOval(-W * 0.3f, H * 0.55f, W * 0.9f, W * 0.9f, 0x22FFFFFF)
        c.fillOval(W * 0.62f, H * 0.38f, W * 0.7f, W * 0.7f, 0x14FFFFFF)

        // ---------- Logo medallion (white ring behind the logo) ----------
        val logoD = 132f
        val logoX = (W - logoD) / 2f
        c.fillOval(logoX - 8f, 24f, logoD + 16f, logoD + 16f, WHITE)
        if (info.logoPath.isNotBlank()) {
            c.drawImage(info.logoPath, logoX, 32f, logoD, logoD, logoD / 2f)
        } else {
            // Without a logo, the shop name's first letter is shown, or "R" when the name is
            // blank.
            val letter = info.shopName.trim().take(1).uppercase().ifBlank { "R" }
            val s = 76f
            // The baseline sits 0.36 × size below the medallion centre to centre the glyph
            // vertically, e.g. 32 + 66 + 27.36 = 125.36 for size 76.
            c.drawText(letter, (W - c.textWidth(letter, s, true)) / 2f, 32f + logoD / 2f + s * 0.36f, s, true, info.main)
        }

        // ---------- Brand block (English + optional Arabic line + branch) ----------
        var y = 222f
        centered(c, info.shopName, y, 58f, true, WHITE)
        if (info.shopNameAr.isNotBlank()) { y += 52f; centered(c, info.shopNameAr, y, 46f, false, SOFT) }
        // The branch line only appears when there is no Arabic name, so the brand block is at most
        // two lines (last baseline 274) and stays above the hero at 312.
        if (info.branchName.isNotBlank() && info.shopNameAr.isBlank()) { y += 44f; centered(c, info.branchName, y, 30f, false, SOFT) }

        // ---------- Hero photo + price badge ----------
        val hasPhoto = info.photoPath.isNotBlank()
        val heroY = 312f
        val heroS = 316f
        val heroX = (W - heroS) / 2f

        // Hero photo inside a white-bordered rounded square (just under the brand).
        if (hasPhoto) {
            c.fillRoundRect(heroX - 6f, heroY - 6f, heroS + 12f, heroS + 12f, 50f, WHITE)
            c.drawImage(info.photoPath, heroX, heroY, heroS, heroS, 44f)
        }

        // Price badge overlaps the hero photo's top corner when a photo exists,
        // otherwise it sits near the right edge at the same height.
        if (info.badge.isNotBlank()) {
            val d = 190f
            // With a photo, bx = 382 + 316 − 190 + 70 = 578, so the badge sticks 70 px past the
            // photo's right edge. Without one, bx = 854 and the badge ends 36 px from the canvas
            // edge.
            val bx = if (hasPhoto) heroX + heroS - d + 70f else W - 60f - d + 24f
            val by = heroY - 20f
            c.fillOval(bx - 6f, by - 6f, d + 12f, d + 12f, WHITE)
            c.fillOval(bx, by, d, d, info.accent)
            val s = fit(c, info.badge, 70f, true, d - 40f)
            c.drawText(info.badge, bx + (d - c.textWidth(info.badge, s, true)) / 2f, by + d / 2f + s * 0.36f, s, true, DARK)
        }

        // ---------- Headline (English + Arabic) ----------
        // With a photo the headline sits below the hero; without one it moves up.
        val titleY = if (hasPhoto) 716f else 600f
        centered(c, info.title, titleY, 84f, true, WHITE)
        y = titleY
        if (info.titleAr.isNotBlank()) { y += 62f; centered(c, info.titleAr, y, 54f, true, info.accent) }

        // ---------- "What you get" item chips ----------
        y += 70f
        // Chip baselines start 132 px below the headline. With a photo, 4 chips end at 986;
        // without one, 7 chips end at 1008. Both stay clear of the price at 1068.
        for (it in info.items.take(if (hasPhoto) 4 else 7)) {   // fewer chips when a photo is shown
            val s = fit(c, it, 38f, false, W - 220f)
            val tw = c.textWidth(it, s, false)
            val x = (W - tw) / 2f
            c.fillOval(x - 34f, y - s * 0.5f, 16f, 16f, info.accent)   // bullet dot
            c.drawText(it, x, y, s, false, WHITE)
            y += 46f
        }

        // ---------- Big price ----------
        val priceY = 1068f
        val newS = fit(c, info.price, 108f, true, W - 120f)
        val newW = c.textWidth(info.price, newS, true)
        if (info.oldPrice.isNotBlank()) {
            val oldS = 52f
            val oldW = c.textWidth(info.oldPrice, oldS, false)
            val gap = 36f
            // Old and new prices are centred as one group, including the 36 px gap.
            val startX = (W - (oldW + gap + newW)) / 2f
            c.drawText(info.oldPrice, startX, priceY, oldS, false, 0xCCFFFFFF)   // faded old price, struck through
            // The strike line sits 0.32 × size above the baseline and overhangs the old price by 4
            // px on each side.
            c.line(startX - 4f, priceY - oldS * 0.32f, startX + oldW + 4f, priceY - oldS * 0.32f, 6f, info.accent)
            c.drawText(info.price, startX + oldW + gap, priceY, newS, true, info.accent)
        } else {
            c.drawText(info.price, (W - newW) / 2f, priceY, newS, true, info.accent)
        }

        // ---------- Bottom contact band ----------
        val bandY = 1104f
        c.fillRect(0f, bandY, W, H - bandY, 0x66000000)   // translucent dark panel
        // QR
        val box = 224f
        val boxX = W - 56f - box
        val boxY = bandY + 16f
        c.fillRoundRect(boxX, boxY, box, box, 24f, WHITE)
        val n = info.qr.size
        if (n > 0) {
            val inner = box - 16f
            // Module size is floored to whole pixels and the remainder is split as margin, e.g.
            // inner 208 with n = 25 gives mod 8 and off 12.
            val mod = kotlin.math.floor((inner / n).toDouble()).toFloat()
            val off = 8f + (inner - mod * n) / 2f
            for (r in 0 until n) {
                var col = 0
                while (col < n) {
                    // Each row must hold at least n entries. Horizontal runs of dark modules
                    // become one rectangle each.
                    if (info.qr[r][col]) {
                        val start = col
                        while (col < n && info.qr[r][col]) col++
                        c.fillRect(boxX + off + start * mod, boxY + off + r * mod, (col - start) * mod, mod, 0xFF000000)
                    } else col++
                }
            }
        }
        // Contact text (left)
        val textW = boxX - 56f - 24f
        fun left(text: String, baseline: Float, s: Float, b: Boolean, color: Long) {
            if (text.isBlank()) return
            val fs = fit(c, text, s, b, textW)
            c.drawText(text, 56f, baseline, fs, b, color)
        }
        left("Scan to order  |  امسح واطلب", bandY + 70f, 40f, true, info.accent)
        // An empty string is skipped, leaving a blank line at that baseline.
        left(if (info.validUntil.isNotBlank()) "Valid until ${info.validUntil}" else "", bandY + 122f, 34f, false, WHITE)
        left(info.phone, bandY + 172f, 36f, true, WHITE)
        left(info.address, bandY + 216f, 28f, false, SOFT)
    }
}
