package com.zennero.app.ui.components

/** Everything needed to render a receipt. */
data class ReceiptData(
    val nameAr: String,
    val nameEn: String,
    val address: String,
    val phone: String,
    val cr: String,
    val orderId: String,
    val table: String,
    val date: String,          // pre-formatted
    val items: List<ReceiptItem>,
    val discount: Double = 0.0,
    val taxPercentage: Double = 0.0,
    val tax: Double = 0.0,
    /** The bill's total, with discount, tax and service charge. */
    val grandTotal: Double? = null,
) {
    /**
     * [grandTotal] when given; else recomputed on every read from the lines, e.g. 2 × 3.5 plus
     * 1 × 4.0 gives 11.0; no items gives 0.0.
     */
    val total: Double get() = grandTotal ?: items.sumOf { it.qty * it.price }
}
