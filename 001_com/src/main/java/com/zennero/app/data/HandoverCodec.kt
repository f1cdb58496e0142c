/*
 * encodeList builds a JSON array string via toJson; decodeList parses it back through fromJson,
 * silently dropping any element that fails validation.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

// Converts CashHandover records to and from JSON.
object HandoverCodec {

    fun toJson(h: CashHandover) = JSONObject().apply {
        put("id", h.id)
        put("staff", h.staff)
        put("branchId", h.branchId)
        put("branchName", h.branchName)
        put("amount", h.amount)
        put("at", h.at)
        put("by", h.by)
        put("note", h.note)
        // A negative drawerLeft is left out, and fromJson turns a missing key back into -1.0, so
        // the value survives a round trip.
        if (h.drawerLeft >= 0) put("drawerLeft", h.drawerLeft)
    }

    fun fromJson(o: JSONObject?): CashHandover? {
        if (o == null) return null
        val id = o.optString("id"); val staff = o.optString("staff")
        val amount = o.optDouble("amount", 0.0)
        // Rejects records with a blank id or staff, or an amount that is NaN or not positive; an
        // amount of 0.0 returns null.
        if (id.isBlank() || staff.isBlank() || amount.isNaN() || amount <= 0) return null
        return CashHandover(
            id = id, staff = staff,
            branchId = o.optString("branchId"), branchName = o.optString("branchName"),
            amount = amount, at = o.optLong("at"), by = o.optString("by"), note = o.optString("note"),
            drawerLeft = o.optDouble("drawerLeft", -1.0),
        )
    }

    fun encodeList(list: List<CashHandover>): String {
        val a = JSONArray(); list.forEach { a.put(toJson(it)) }
        return a.toString()
    }

    fun decodeList(text: String?): List<CashHandover> {
        if (text.isNullOrBlank()) return emptyList()
        return try {
            // Malformed text makes this throw, which yields an empty list; elements that are not
            // objects give null and are skipped.
            val a = JSONArray(text)
            (0 until a.length()).mapNotNull { fromJson(a.optJSONObject(it)) }
        } catch (_: Exception) { emptyList() }
    }
}
