package com.zennero.app.data

/** A payment request. */
data class PayRequest(
    val id: String,
    val packageName: String,
    val amountText: String,
    val methodName: String,
    val reference: String,
    val status: String,
    val createdAt: Long,
)
