/*
 * Keeps a bounded, newest-first history of send attempts as one JSON array string under a single
 * config key. add prepends a record to the current load() result, trims the list and rewrites the
 * whole array, while clear overwrites it with an empty array. Both writes hold one lock, but load
 * reads without it. Errors are swallowed, so unreadable data comes back as an empty list.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the last [MAX] send attempts as a JSON array in the config table.
 */
object SendLog {
    private const val KEY = "send_log"
    private const val MAX = 200

    const val TELEGRAM = "telegram"
    const val EMAIL = "email"

    private val lock = Any()

    /** Append one record (newest first). Never throws. */
    fun add(channel: String, subject: String, ok: Boolean, detail: String) {
        try {
            synchronized(lock) {
                // The new record goes first, so take(MAX) drops the oldest entries: with 200
                // stored, adding one more discards the last.
                val list = (listOf(SendRecord(System.currentTimeMillis(), channel, subject.take(120), ok, detail.take(160)))
                    .plus(load()))
                    .take(MAX)
                val arr = JSONArray()
                list.forEach { r ->
                    arr.put(
                        JSONObject()
                            .put("at", r.at)
                            .put("ch", r.channel)
                            .put("s", r.subject)
                            .put("ok", r.ok)
                            .put("d", r.detail)
                    )
                }
                LocalStore.updateConfig(mapOf(KEY to arr.toString()))
            }
        } catch (_: Exception) {
        }
    }

    /** Newest first. */
    fun load(): List<SendRecord> = try {
        // A missing key is read as an empty array.
        val s = LocalStore.loadConfig()[KEY] ?: "[]"
        val arr = JSONArray(s)
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                SendRecord(
                    at = it.optLong("at"),
                    channel = it.optString("ch"),
                    subject = it.optString("s"),
                    ok = it.optBoolean("ok"),
                    detail = it.optString("d")
                )
            }
        }
    } catch (_: Exception) {
        emptyList()
    }

    fun clear() {
        try {
            synchronized(lock) {
                LocalStore.updateConfig(mapOf(KEY to "[]"))
            }
        } catch (_: Exception) {
        }
    }
}
