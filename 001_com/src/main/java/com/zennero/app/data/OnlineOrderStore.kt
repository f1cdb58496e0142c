/*
 * Keeps the online order list in one JSON array file under the "online" data directory. load turns
 * each array object back into an OnlineOrder with its nested items, and save writes orders in the
 * same key layout, so a saved list reloads with the same fields. A missing file, unreadable JSON
 * or any other error while loading gives an empty list, while a failed save is only printed.
 */
package com.zennero.app.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Persists online orders as a JSON file. */
object OnlineOrderStore {
    private fun file(): File = File(AppPaths.dataDir("online"), "online_orders.json")

    /**
     * Catching Throwable means broken JSON yields an empty list instead of an error.
     */
    fun load(): List<OnlineOrder> = try {
        val f = file()
        if (!f.isFile) emptyList()
        else {
            val arr = JSONArray(f.readText(Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val its = o.optJSONArray("items")
                val items = if (its == null) emptyList() else
                    (0 until its.length()).mapNotNull { j ->
                        val x = its.optJSONObject(j) ?: return@mapNotNull null
                        // The item's quantity is stored under the key "qty"; the same key is
                        // written by save.
                        OnlineOrderItem(x.optString("name"), x.optInt("qty"), x.optDouble("price"))
                    }
                OnlineOrder(
                    o.optString("id"), o.optLong("createdAt"), o.optString("kind"),
                    o.optString("type"), o.optString("name"), o.optString("phone"),
                    o.optString("location"), o.optString("note"), items, o.optDouble("total")
                ).takeIf { it.id.isNotBlank() }
            }
        }
    } catch (_: Throwable) {
        emptyList()
    }

    fun save(list: List<OnlineOrder>) {
        try {
            val arr = JSONArray()
            // Only the first 500 orders are written, so saving 700 keeps orders 0 to 499 and drops
            // the last 200.
            list.take(500).forEach { o ->
                val jo = JSONObject().put("id", o.id).put("createdAt", o.createdAt)
                    .put("kind", o.kind).put("type", o.type).put("name", o.name)
                    .put("phone", o.phone).put("location", o.location).put("note", o.note)
                    .put("total", o.total)
                val ja = JSONArray()
                o.items.forEach {
                    ja.put(JSONObject().put("name", it.name).put("qty", it.quantity).put("price", it.price))
                }
                jo.put("items", ja)
                arr.put(jo)
            }
            // The whole file is rewritten each time.
            file().writeText(arr.toString(), Charsets.UTF_8)
        } catch (e: Throwable) {
            // best-effort persistence; errors are reported but not rethrown
            System.err.println("OnlineOrderStore: failed to save orders: $e")
            e.printStackTrace()
        }
    }
}
