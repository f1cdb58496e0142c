package com.zennero.app.desktop

import com.zennero.app.data.TerminalClients
import com.zennero.app.data.TerminalDevice

/** Dev check: fetch punches from a terminal device and print them. Args: ip port user pass [type]. */
fun main(args: Array<String>) {
    // Missing arguments throw an index error and a non-numeric port throws NumberFormatException;
    // there is no usage message.
    val ip = args[0]
    val port = args[1].toInt()
    val user = args[2]
    val pass = args[3]
    val type = args.getOrNull(4) ?: "hikvision"
    val device = TerminalDevice("check1", "Check", ip, port, user, pass, "", type)
    // The offsets are Int math, for example 3 * 24 * 3600_000 = 259,200,000, well under
    // Int.MAX_VALUE, then widened to Long against now.
    val now = System.currentTimeMillis()
    // A wide window (last 3 days up to one day ahead) to find whatever data exists on this unit.
    val punches = TerminalClients.fetchPunches(device, now - 3 * 24 * 3600_000, now + 24 * 3600_000)
    println("punches: ${punches.size}")
    punches.forEach { println("${it.day} ${it.employeeNo} ${it.name} t=${it.timeMs} status=${it.status} mode=${it.mode} key=${it.key}") }
}
