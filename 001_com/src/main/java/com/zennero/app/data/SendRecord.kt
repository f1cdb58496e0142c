/*
 * Immutable record of a time, channel, subject, success flag and detail text.
 */
package com.zennero.app.data

data class SendRecord(
    val at: Long,
    val channel: String,
    val subject: String,
    val ok: Boolean,
    val detail: String,
)
