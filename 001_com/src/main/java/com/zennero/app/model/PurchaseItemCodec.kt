/*
 * Converts a list of purchase items to and from JSON array text, one object per item under fixed
 * keys. The isSelected flag is stored under the key "selected", and decode reverses encode.
 */
package com.zennero.app.model

import org.json.JSONArray
import org.json.JSONObject

object PurchaseItemCodec {

    fun encode(items: List<PurchaseItem>): String {
        val arr = JSONArray()
        for (it in items) {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("quantity", it.quantity)
                    .put("unit", it.unit)
                    .put("notes", it.notes)
                    .put("selected", it.isSelected)
                    .put("fridge", it.fridge)
                    .put("kilo", it.kilo)
                    .put("box", it.box)
            )
        }
        return arr.toString()
    }

    fun decode(text: String?): List<PurchaseItem> {
        // Null or blank text means nothing is stored, so the result is an empty list without any
        // parsing.
        if (text.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(text)
            val items = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                PurchaseItem(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    quantity = o.optString("quantity"),
                    unit = o.optString("unit"),
                    notes = o.optString("notes"),
                    isSelected = o.optBoolean("selected", false),
                    fridge = o.optString("fridge"),
                    kilo = o.optString("kilo"),
                    box = o.optString("box")
                )
            }
            // Items with a blank id or name are dropped.
            items.filter { it.id.isNotBlank() && it.name.isNotBlank() }
        } catch (e: Exception) {
            // Any parse error returns an empty list, so malformed text loses every item.
            emptyList()
        }
    }
}
