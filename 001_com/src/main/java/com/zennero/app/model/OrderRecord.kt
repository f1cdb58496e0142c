package com.zennero.app.model

data class OrderRecord(
  val id: String,
  val source: String,
  var itemsSummary: String,
  var itemsList: List<OrderItemRecord> = emptyList(),
  var totalAmount: String,
  val paymentMode: String,
  val isPaid: Boolean,
  val statusText: String,
  val timeAgo: String,
  // When the order came in. 0 = unknown.
  val createdAt: Long = 0L,
  // Tax component of totalAmount (0 = no tax).
  val taxAmount: Double = 0.0,
  // Branch tag.
  val branchId: String = "",
  val branchName: String = "",
  // The user who served this order.
  val servedBy: String = "",
  // Items a customer returned from this bill, and the refund paid back.
  val returnedItems: List<OrderItemRecord> = emptyList(),
  val refundAmount: Double = 0.0,
  // Why this order was edited/returned/cancelled. "" when nothing was noted.
  val returnNote: String = "",
  // Who printed the KOT for this order.
  val kotPrintedBy: String = "",
  // Friendly order number. "" when none.
  val orderNo: String = "",
  // Card/online portion of a split mixed payment. 0 for single-mode payments.
  val cardPart: Double = 0.0,
  // The user who settled the bill; servedBy is used when blank.
  val paidBy: String = "",
  // Customer details. "" when not captured.
  val customerName: String = "",
  val customerPhone: String = "",
  // When the bill was settled, so the wait stops then. 0 = unknown.
  val paidAt: Long = 0L
) {
  /** Milliseconds the order waited: createdAt → settlement (paid) or now (still open). */
  fun waitMillis(now: Long = System.currentTimeMillis()): Long {
    // An unknown creation time reports 0 rather than a wait counted from the epoch.
    if (createdAt <= 0L) return 0L
    // A paid bill measures to its settlement time, not to now, so its wait stops growing once
    // settled.
    val end = if (isPaid) paidAt else now
    // A paid bill with no recorded paidAt reports 0 rather than a wait measured from an unknown
    // end.
    if (end <= 0L) return 0L
    // Clamped so a paidAt earlier than createdAt never gives a negative wait; createdAt 1000,
    // paidAt 61000 gives 60000.
    return (end - createdAt).coerceAtLeast(0L)
  }
  /** Time a sale belongs to: paid → settlement time, else created. */
  val dayTime: Long get() = if (isPaid && paidAt > 0L) paidAt else createdAt
  /** The user credited with collecting this order: paidBy, else servedBy. */
  val collector: String get() = paidBy.ifBlank { servedBy }

  /** Items were returned from this order. */
  val hasReturn: Boolean get() = returnedItems.isNotEmpty()

  /** Never paid and stamped [STATUS_CANCELLED]. */
  val isCancelled: Boolean
    get() = !isPaid && statusText == STATUS_CANCELLED

  /** A still-open bill: not paid and not cancelled. */
  val isOpen: Boolean get() = !isPaid && !isCancelled

  /** Cancelled bill, or one whose status is "Returned / Cancelled". */
  val isVoided: Boolean
    get() = isCancelled || statusText == "Returned / Cancelled"

  /** Full bill amount if cancelled, else the refund. */
  val voidedAmount: Double
    get() = if (isCancelled) {
        // Strips currency signs, grouping commas and minus signs before parsing, so "1,234.50"
        // gives 1234.5. Empty or unparseable text counts as 0.0.
        totalAmount.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0
    } else refundAmount

  companion object {
    /** The cancel stamp every void path writes. */
    const val STATUS_CANCELLED = "Cancelled"
  }
}
