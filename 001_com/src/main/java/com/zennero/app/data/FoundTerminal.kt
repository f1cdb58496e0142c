/*
 * Immutable value holding an IP address, port, type and label.
 */
package com.zennero.app.data

data class FoundTerminal(
    val ip: String,
    val port: Int,
    val type: String,
    val label: String,
)
