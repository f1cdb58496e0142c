/*
 * Holds an update's version, notes and url, plus a flag marking it required.
 */
package com.zennero.app.data

data class UpdateInfo(
    val version: String,
    val notes: String,
    val url: String,
    val required: Boolean,
)
