package com.zennero.app.data

/** A request sent from a table, with its items. */
data class TableRequest(
    val id: String,
    val type: String,
    val tableId: String,
    val tableName: String,
    val items: List<TableRequestItem>,
    val note: String,
    val createdAt: Long,
    val status: String,
    val offerId: String = "",   // non-blank = the request is for an offer
    val customerName: String = "",
    val customerPhone: String = "",
    val customerLocation: String = "",
    val linkType: String = "",  // non-blank = the request is a link
) {
    val isLink: Boolean get() = linkType.isNotBlank()
    val isOffer: Boolean get() = offerId.isNotBlank()
    /**
     * Sums price times quantity per item, e.g. 2 × 3.5 plus 1 × 4.0 gives 11.0; no items gives
     * 0.0.
     */
    val total: Double get() = items.sumOf { it.price * it.quantity }
}
