package com.zennero.app.data

/** One entry in a customer's ledger. [kind] is [KIND_DUE] or [KIND_PAID]. */
data class CustomerEntry(
    val id: String,
    val kind: String,            // "due" | "paid"
    val amount: Double,
    val at: Long,
    val note: String = "",
    val orderId: String = "",
    val method: String = "",
    val by: String = ""
) {
    companion object {
        /**
         * These strings are stored in the JSON, so changing them breaks reading saved entries.
         */
        const val KIND_DUE = "due"
        const val KIND_PAID = "paid"
    }
}
