/*
 * Keeps the terminal list as one JSON array string under a single config key, and each terminal's
 * last check result in three config keys suffixed with its id. load reads the same field names
 * that save writes, and status reads back what saveStatus stored.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/** Persistence for the HR terminal list. */
object TerminalSettingsStore {
    private const val KEY = "hr_terminals"

    fun load(): List<TerminalDevice> {
        return try {
            // A missing key parses as an empty array, and any parse failure makes the whole load
            // return an empty list.
            val raw = LocalStore.loadConfig()[KEY] ?: ""
            val arr = JSONArray(raw.ifBlank { "[]" })
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val ip = o.optString("ip").trim()
                // Entries without an ip are dropped. Other blank fields get defaults: for example,
                // element 2 with no id becomes "term_2", and a missing name takes the ip.
                if (ip.isBlank()) null else TerminalDevice(
                    o.optString("id").ifBlank { "term_$i" },
                    o.optString("name").ifBlank { ip }, ip,
                    o.optInt("port", 80),
                    o.optString("username").ifBlank { "admin" },
                    o.optString("password"), o.optString("branchId"),
                    o.optString("type").ifBlank { TerminalClients.HIKVISION })
            }
        } catch (e: Exception) { emptyList() }
    }

    fun save(list: List<TerminalDevice>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("id", it.id).put("name", it.name).put("ip", it.ip)
                .put("port", it.port).put("username", it.username)
                .put("password", it.password).put("branchId", it.branchId)
                .put("type", it.type))
        }
        LocalStore.updateConfig(mapOf(KEY to arr.toString()))
    }

    /** Last saved status for a terminal: (ok, message, whenMs). */
    fun status(id: String): Triple<Boolean, String, Long>? {
        val c = LocalStore.loadConfig()
        // Only the timestamp decides whether a status exists. ok is true only for the exact string
        // "true".
        val at = c["hrStatusAt_$id"]?.toLongOrNull() ?: return null
        return Triple(c["hrStatusOk_$id"] == "true", c["hrStatusMsg_$id"] ?: "", at)
    }

    fun saveStatus(id: String, ok: Boolean, message: String) {
        LocalStore.updateConfig(mapOf(
            "hrStatusOk_$id" to ok.toString(),
            "hrStatusMsg_$id" to message,
            "hrStatusAt_$id" to System.currentTimeMillis().toString(),
        ))
    }
}
