/*
 * Bundles the shop details, image paths, offer text, three Long values and a boolean grid for one
 * offer poster.
 */
package com.zennero.app.model

/**
 * Prices and validUntil stay plain strings, and qr holds rows of boolean cells.
 */
data class OfferPosterInfo(
    val shopName: String, val shopNameAr: String, val branchName: String, val phone: String,
    val address: String, val logoPath: String, val photoPath: String,
    val title: String, val titleAr: String, val items: List<String>,
    val oldPrice: String, val price: String, val badge: String, val validUntil: String,
    val main: Long, val deep: Long, val accent: Long, val qr: Array<BooleanArray>,
)
