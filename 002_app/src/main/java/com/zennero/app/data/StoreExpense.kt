/*
 * Holds one store-wide expense and turns lists of them into JSON array text and back, using each
 * property name as its key.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Store-wide (non-staff) expense such as a water / electricity / rent bill.
 */
data class StoreExpense(
    val id: String,
    val title: String,
    val amount: Double,
    val billRef: String,
    val date: String,
    val by: String = "",
    val branch: String = "",
    val v: Long = 0L,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("amount", amount)
        .put("billRef", billRef)
        .put("date", date)
        .put("by", by)
        .put("branch", branch)
        .put("v", v)

    companion object {
        // Absent keys give empty strings, an amount of 0.0 and a v of 0, so partial objects still
        // decode.
        fun fromJson(o: JSONObject): StoreExpense = StoreExpense(
            id = o.optString("id"),
            title = o.optString("title"),
            amount = o.optDouble("amount", 0.0),
            billRef = o.optString("billRef"),
            date = o.optString("date"),
            by = o.optString("by"),
            branch = o.optString("branch"),
            v = o.optLong("v"),
        )

        fun encodeList(list: List<StoreExpense>): String = JSONArray().apply {
            list.forEach { put(it.toJson()) }
        }.toString()

        // getJSONObject throws on any element that is not an object, so one bad entry empties the
        // whole result, just as malformed text does. Null or blank text also returns an empty
        // list.
        fun decodeList(text: String?): List<StoreExpense> = try {
            if (text.isNullOrBlank()) {
                emptyList()
            } else {
                val a = JSONArray(text)
                (0 until a.length()).map { fromJson(a.getJSONObject(it)) }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
