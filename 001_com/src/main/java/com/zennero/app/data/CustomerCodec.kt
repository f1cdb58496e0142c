/*
 * Converts a customer list, with each customer's ledger entries, to a JSON array string and back.
 * decode reads the keys encode writes and fills defaults for missing entry fields.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

object CustomerCodec {
    fun encode(list: List<Customer>): String {
        val array = JSONArray()
        for (c in list) {
            val o = JSONObject().put("id", c.id).put("name", c.name).put("phone", c.phone)
            // An empty ledger leaves out the entries key, and decode turns an absent key back into
            // an empty list.
            if (c.entries.isNotEmpty()) {
                val arr = JSONArray()
                for (e in c.entries) arr.put(
                    JSONObject().put("id", e.id).put("kind", e.kind).put("amount", e.amount)
                        .put("at", e.at).put("note", e.note).put("orderId", e.orderId)
                        .put("method", e.method).put("by", e.by)
                )
                o.put("entries", arr)
            }
            array.put(o)
        }
        return array.toString()
    }

    /**
     * Any parse failure, such as malformed text or a customer without an id, discards the whole
     * list and returns empty instead of a partial result.
     */
    fun decode(raw: String?): List<Customer> = try {
        if (raw.isNullOrBlank()) emptyList()
        else JSONArray(raw).let { arr ->
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val e = o.optJSONArray("entries")
                Customer(
                    id = o.getString("id"),
                    name = o.optString("name"),
                    phone = o.optString("phone"),
                    entries = if (e == null) emptyList() else (0 until e.length()).mapNotNull { j ->
                        val x = e.optJSONObject(j) ?: return@mapNotNull null
                        CustomerEntry(
                            id = x.optString("id").ifBlank { "e$j" },
                            kind = x.optString("kind", CustomerEntry.KIND_DUE),
                            amount = x.optDouble("amount", 0.0),
                            at = x.optLong("at", 0L),
                            note = x.optString("note"), orderId = x.optString("orderId"),
                            method = x.optString("method"), by = x.optString("by")
                        )
                    }
                )
            }
        }
    } catch (_: Exception) { emptyList() }
}
