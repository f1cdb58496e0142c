/*
 * Holds one offer. Every field except id and title has a default, and createdAt takes the time of
 * construction.
 */
package com.zennero.app.data

data class Offer(
    val id: String,
    val title: String,
    val titleAr: String = "",
    val items: String = "",
    val oldPrice: Double = 0.0,
    val price: Double = 0.0,
    val validUntil: String = "",
    val badge: String = "",
    val palette: Int = 0,
    val photoPath: String = "",
    val message: String = "",
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Re-splits items on each read, trimming each line and dropping blank ones, so "A\n \n B"
     * gives [A, B].
     */
    val itemLines: List<String> get() = items.lines().map { it.trim() }.filter { it.isNotEmpty() }
}
