/*
 * Keeps a file-backed map of orders keyed by id. Every public call takes the shared lock, reads
 * the whole JSON array from disk, changes the map and writes the whole array back. Read or parse
 * failures yield an empty map and write failures are swallowed, so callers never see an exception.
 */
package com.zennero.app.data

import com.zennero.app.model.OrderRecord
import java.io.File
import org.json.JSONArray

/** Orders placed while the device is offline, kept in a local file (keyed by
 *  order id) until the server confirms them. */
object PendingOrders {
    private val lock = Any()
    private fun file() = File(AppPaths.dataDir(".rpos_data"), "pending_orders.json")

    /**
     * Entries keep the file's array order. Entries the converter rejects are skipped, and a later
     * entry with the same id replaces an earlier one.
     */
    private fun load(): MutableMap<String, OrderRecord> {
        return try {
            val f = file(); val out = LinkedHashMap<String, OrderRecord>()
            if (!f.exists()) return out
            val a = JSONArray(f.readText(Charsets.UTF_8))
            for (i in 0 until a.length()) {
                val o = LocalPosStorage.orderFromJson(a.optJSONObject(i)) ?: continue
                out[o.id] = o
            }
            out
        } catch (_: Exception) { LinkedHashMap() }
    }
    private fun save(m: Map<String, OrderRecord>) {
        try {
            val a = JSONArray(); m.values.forEach { a.put(LocalPosStorage.orderToJson(it)) }
            file().writeText(a.toString(), Charsets.UTF_8)
        } catch (_: Exception) {}
    }

    /** Queue an order placed while offline (or that couldn't reach the server). */
    fun add(order: OrderRecord) = synchronized(lock) { val m = load(); m[order.id] = order; save(m) }

    /** Drop the given orders after they've been confirmed synced — but ONLY if
     *  the queued copy still matches what was sent. If it was edited in the
     *  meantime, the queued version stays so the next flush sends the edit too. */
    fun confirmed(sent: List<OrderRecord>) = synchronized(lock) {
        val m = load()
        sent.forEach { s ->
            val queued = m[s.id] ?: return@forEach
            // Compares the serialized JSON text of both copies, so any field difference keeps the
            // queued copy. Sent ids that are no longer queued are simply ignored.
            if (LocalPosStorage.orderToJson(queued).toString() == LocalPosStorage.orderToJson(s).toString()) {
                m.remove(s.id)
            }
        }
        save(m)
    }
    fun all(): List<OrderRecord> = synchronized(lock) { load().values.toList() }
    fun count(): Int = synchronized(lock) { load().size }
}
