/*
 * Converts a list of note strings to and from a JSON array string; decoding falls back to the
 * fixed default list when the input is null, blank or fails to parse.
 */
package com.zennero.app.model

import org.json.JSONArray

object QuickNotes {
    val defaults = listOf(
        "Less Sugar",
        "Extra Sugar",
        "Less Salt",
        "Extra Spicy",
        "No Onions",
        "Extra Hot"
    )

    fun encode(list: List<String>): String {
        val arr = JSONArray()
        for (note in list) arr.put(note)
        return arr.toString()
    }

    fun decode(raw: String?): List<String> {
        // A missing or blank stored value gives the defaults, not an empty list.
        if (raw.isNullOrBlank()) return defaults
        return try {
            // Entries are trimmed, empty ones dropped and duplicates removed in first-seen order,
            // so ["a", " a", ""] decodes to ["a"].
            val arr = JSONArray(raw)
            (0 until arr.length())
                .map { arr.optString(it).trim() }
                .filter { it.isNotEmpty() }
                .distinct()
        } catch (e: Exception) {
            defaults
        }
    }
}
