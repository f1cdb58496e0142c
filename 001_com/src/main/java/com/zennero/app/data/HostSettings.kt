package com.zennero.app.data

/**
 * Outside hosts and scanned networks, each overridable by a system property `rpos.<name>` or an
 * environment variable `RPOS_<NAME>` (e.g. `rpos.dbBase` / `RPOS_DB_BASE`), so runs and tests can
 * point the program at stand-ins on this machine. Without a setting the code's own host is used.
 */
object HostSettings {
    fun get(name: String, default: String?): String? {
        val env = "RPOS_" + name.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").uppercase()
        return System.getProperty("rpos.$name")?.takeIf { it.isNotBlank() }
            ?: System.getenv(env)?.takeIf { it.isNotBlank() }
            ?: default
    }

    /** The /24 prefixes that LAN scans sweep ("a.b.c"), or null to take the machine's own networks. */
    fun scanNets(): List<String>? =
        get("scanNets", null)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
}
