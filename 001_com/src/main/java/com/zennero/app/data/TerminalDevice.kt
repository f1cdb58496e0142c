/*
 * Holds one attendance terminal's connection details; the type defaults to the Hikvision constant.
 */
package com.zennero.app.data

data class TerminalDevice(
    val id: String, val name: String, val ip: String, val port: Int,
    val username: String, val password: String, val branchId: String,
    val type: String = TerminalClients.HIKVISION
)
