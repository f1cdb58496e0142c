package com.zennero.app.ui.screens

import com.zennero.app.data.LocalStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Store (inventory) expenses, tracked per branch. Stored as a JSON array under
 * storeExpenses_{branchId} (or storeExpenses when no branch is given) in the generic
 * config store (LocalStore).
 */
object StoreExpenseStore {
    /**
     * A whitespace-only branchId counts as blank; "b1" gives "storeExpenses_b1".
     */
    private fun key(branchId: String): String =
        if (branchId.isBlank()) "storeExpenses" else "storeExpenses_$branchId"

    fun load(branchId: String): List<StoreExpenseEntry> = try {
        // A missing, non-string or blank value reads as an empty array.
        val raw = (LocalStore.loadConfig()[key(branchId)] as? String)?.ifBlank { "[]" } ?: "[]"
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            StoreExpenseEntry(o.optString("id"), o.optString("title"), o.optDouble("amount", 0.0), o.optString("billRef"), o.optString("date"))
        }
    } catch (_: Exception) { emptyList() }

    fun save(branchId: String, list: List<StoreExpenseEntry>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("id", it.id).put("title", it.title).put("amount", it.amount).put("billRef", it.billRef).put("date", it.date)) }
        // Replaces the whole list stored under this key.
        LocalStore.updateConfig(mapOf(key(branchId) to arr.toString()))
    }
}
