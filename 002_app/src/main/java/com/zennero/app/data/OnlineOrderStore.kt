/*
 * Reads and writes the whole order list as one JSON array file, mapping each order and its items
 * field by field under the same key names. load returns an empty list when data is missing or
 * broken, and save writes at most 500 orders in one overwrite.
 */
package com.zennero.app.data

import java.io.File
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/** Persists online orders as a JSON file in the app data directory. */
object OnlineOrderStore {
    private fun file(): File =
        File(AppPaths.dataDir("online"), "online_orders.json")

    fun load(): List<OnlineOrder> = runCatching {
        val f = file()
        // A missing file yields an empty list rather than an error.
        if (!f.isFile) return@runCatching emptyList<OnlineOrder>()
        val arr = JSONArray(f.readText(Charsets.UTF_8))
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val itemsArr = o.optJSONArray("items")
            // An order without an items array gets no items, and entries that are not objects are
            // skipped.
            val items = if (itemsArr == null) emptyList() else (0 until itemsArr.length()).mapNotNull { j ->
                itemsArr.optJSONObject(j)?.let {
                    // Absent fields fall back to optString's empty string, optInt's 0 and
                    // optDouble's NaN.
                    OnlineOrderItem(it.optString("name"), it.optInt("qty"), it.optDouble("price"))
                }
            }
            // Orders with a blank id are dropped, and any exception while parsing discards the
            // whole list through getOrDefault.
            OnlineOrder(
                id = o.optString("id"),
                createdAt = o.optLong("createdAt"),
                kind = o.optString("kind"),
                type = o.optString("type"),
                name = o.optString("name"),
                phone = o.optString("phone"),
                location = o.optString("location"),
                note = o.optString("note"),
                items = items,
                total = o.optDouble("total"),
                courierId = o.optString("courierId"),
                courierName = o.optString("courierName"),
                outAt = o.optLong("outAt"),
                deliveredAt = o.optLong("deliveredAt")
            ).takeIf { it.id.isNotBlank() }
        }
    }.getOrDefault(emptyList())

    fun save(list: List<OnlineOrder>) {
        runCatching {
            val arr = JSONArray()
            // Only the first 500 entries are kept, so the caller's ordering decides which orders
            // survive.
            list.take(500).forEach { o ->
                arr.put(
                    JSONObject()
                        .put("id", o.id).put("createdAt", o.createdAt).put("kind", o.kind)
                        .put("type", o.type).put("name", o.name).put("phone", o.phone)
                        .put("location", o.location).put("note", o.note).put("total", o.total)
                        .put("courierId", o.courierId).put("courierName", o.courierName)
                        .put("outAt", o.outAt).put("deliveredAt", o.deliveredAt)
                        .put("items", JSONArray().also { ia ->
                            o.items.forEach { ia.put(JSONObject().put("name", it.name).put("qty", it.quantity).put("price", it.price)) }
                        })
                )
            }
            // A failure while building or writing is reported but not rethrown.
            file().writeText(arr.toString(), Charsets.UTF_8)
        }.onFailure { e ->
            System.err.println("OnlineOrderStore: failed to save orders: $e")
            e.printStackTrace()
        }
    }
}
