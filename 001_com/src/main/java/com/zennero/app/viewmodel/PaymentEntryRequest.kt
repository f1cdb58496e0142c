package com.zennero.app.viewmodel

/** An open payment popup: whether it starts on the card part, and whether paying prints the bill. */
data class PaymentEntryRequest(
    val startWithCard: Boolean,
    val printBill: Boolean,
)
