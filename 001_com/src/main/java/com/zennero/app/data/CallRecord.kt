package com.zennero.app.data

/** One logged call. */
data class CallRecord(
    val id: String,
    val to: String,
    val toName: String,
    /** who placed the call */
    val from: String,
    val at: Long,
)
