/*
 * Holds one purchase-list entry and builds its amount text, preferring the fridge, box and kilo
 * counts over the plain quantity and unit.
 */
package com.zennero.app.model

data class PurchaseItem(
    val id: String,
    val name: String,
    val quantity: String,
    val unit: String,
    val notes: String,
    val isSelected: Boolean = false,
    val fridge: String = "",
    val kilo: String = "",
    val box: String = ""
) {
    fun getAmountText(): String {
        val parts = listOfNotNull(
            fridge.trim().takeIf { it.isNotEmpty() }?.let { "$it Fridge" },
            box.trim().takeIf { it.isNotEmpty() }?.let { "$it Box" },
            kilo.trim().takeIf { it.isNotEmpty() }?.let { "$it Kilo" }
        )
        val joined = parts.joinToString(" • ")
        // For example, fridge " 2 " and kilo "1.5" give "2 Fridge • 1.5 Kilo"; with all three
        // blank, quantity "3" and unit "" give "3".
        return if (joined.isEmpty()) "$quantity $unit".trim() else joined
    }
}
