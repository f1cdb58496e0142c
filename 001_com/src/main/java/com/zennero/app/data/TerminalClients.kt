/*
 * Sends each punch fetch or user add to one of the two device clients, chosen by the device's type
 * string.
 */
package com.zennero.app.data

import java.io.IOException

/** Facade over both attendance-device clients, picked by the terminal's type. */
object TerminalClients {
    const val HIKVISION = "hikvision"
    const val ZKTECO = "zkteco"

    /**
     * Only an exact match with ZKTECO selects ZkTecoClient; any other type, including a
     * differently cased one, falls through to the Hikvision client.
     */
    fun fetchPunches(d: TerminalDevice, fromMs: Long, toMs: Long): List<PunchEvent> =
        if (d.type == ZKTECO) ZkTecoClient.fetchPunches(d, fromMs, toMs)
        else HikvisionClient.fetchPunches(d, fromMs, toMs)

    @Throws(IOException::class)
    fun addUser(d: TerminalDevice, employeeNo: String, name: String) {
        if (d.type == ZKTECO) ZkTecoClient.addUser(d, employeeNo, name)
        else HikvisionClient.addUser(d, employeeNo, name)
    }
}
