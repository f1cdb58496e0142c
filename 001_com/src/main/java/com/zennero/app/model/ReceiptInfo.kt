package com.zennero.app.model

/**
 * All the data a receipt renderer needs.
 *
 * kotLines holds the kitchen-ticket lines, each item paired with its [KotMark];
 * null when no such per-line marking is supplied.
 */
data class ReceiptInfo(
    val orderId: String,
    val tableName: String,
    val items: List<OrderItem>,
    val subtotal: Double = 0.0,
    val taxAmount: Double = 0.0,
    val discountAmount: Double = 0.0,
    val grandTotal: Double = 0.0,
    val taxPercentage: Double = 0.0,
    val restaurantName: String = "RPOS Store",
    val arabicName: String = "",
    val branchName: String = "",
    val phone: String = "",
    val taxId: String = "",
    val footerNote: String = "THANK YOU!",
    val logoPath: String? = null,
    // Car service details; both optional.
    val carNumber: String = "",
    val carMobile: String = "",
    // The customer attached to the order; blank when there is none.
    val customerName: String = "",
    val customerPhone: String = "",
    // Who served the order.
    val servedBy: String = "",
    // Optional short number printed instead of the one derived from orderId.
    val orderNo: String = "",
    // Print-time language switch for the receipt.
    val arabic: Boolean = false,
    val design: InvoiceDesign = InvoiceDesigns.CLASSIC,
    val unpaid: Boolean = false,
    val paymentLines: List<Pair<String, String>> = emptyList(),
    val kotLines: List<Pair<OrderItem, KotMark>>? = null,
) {
    /**
     * The order number printed on the receipt: [orderNo] when it is not blank,
     * otherwise the part of [orderId] after its last '-' without a leading "#".
     */
    val printedOrderNo: String
        get() = orderNo.ifBlank { orderId.substringAfterLast('-').removePrefix("#") }

    /**
     * The table label printed on the receipt:
     *  - a blank table name reads "Takeaway";
     *  - a name made only of digits gets "Table " (or "طاولة " in Arabic) in front;
     *  - in Arabic the result is passed through [ReceiptText.table].
     */
    val printedTable: String
        get() {
            // ifBlank also catches whitespace-only names, so "   " prints as "Takeaway".
            val name = tableName.ifBlank { "Takeaway" }
            // Only the digit test and the "Table" label use the trimmed form. Other names print
            // with their original spacing.
            val trimmed = name.trim()
            val labelled = when {
                // Trimmed is never empty here because a blank name has already become "Takeaway".
                // isDigit also accepts non-ASCII digits such as Arabic-Indic ones, so " 12 "
                // becomes "Table 12".
                trimmed.all { it.isDigit() } ->
                    (if (arabic) "طاولة " else "Table ") + trimmed
                else -> name
            }
            // This receives the already-prefixed label, "طاولة " included.
            return if (arabic) ReceiptText.table(labelled) else labelled
        }
}
