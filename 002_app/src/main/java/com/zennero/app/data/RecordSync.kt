/*
 * Maintains a file-backed outbound queue of versioned records and talks to one server endpoint for
 * both upload and download. enqueue and pendingCount read and rewrite the whole queue file under a
 * lock. flush snapshots the head of the queue under the lock, posts it without holding the lock,
 * then re-reads the queue and removes only the acknowledged versions. pull does not touch the
 * queue and only parses a server listing.
 */
package com.zennero.app.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-record sync for the shared store.
 *
 * Every write on the device goes to a local queue; [flush] uploads it to
 * records.php. [pull] fetches records changed since the last sync time.
 */
object RecordSync {

    /** One synced record. */
    class Rec(
        val kind: String,
        val id: String,
        val branch: String,
        val v: Long,        // version - newer replaces older in the queue
        val deleted: Boolean,
        val data: String,   // JSON text
        val at: Long = 0L,  // server time set on pull; 0 on outbound records
    )

    private const val ENDPOINT = "records.php"
    private val lock = Any()
    private fun queueFile() = File(AppPaths.dataDir(".rpos_data"), "record_queue.json")

    private fun storeKey(email: String): String = email.trim().replace(".", "_")

    /**
     * The at field is not written, so queued and uploaded records carry only these six fields,
     * with deleted sent as 1 or 0.
     */
    private fun toJson(r: Rec): JSONObject = JSONObject()
        .put("kind", r.kind).put("id", r.id).put("branch", r.branch)
        .put("v", r.v).put("deleted", if (r.deleted) 1 else 0)
        .put("data", r.data)

    /**
     * Missing fields read as an empty string or zero, and at stays 0. Any read or parse error
     * yields an empty queue rather than an exception.
     */
    private fun loadQueue(): MutableList<Rec> = try {
        val f = queueFile(); val out = mutableListOf<Rec>()
        if (!f.exists()) out else {
            val a = JSONArray(f.readText(Charsets.UTF_8))
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                out += Rec(o.optString("kind"), o.optString("id"), o.optString("branch"),
                    o.optLong("v"), o.optInt("deleted") == 1, o.optString("data"))
            }
            out
        }
    } catch (_: Exception) { mutableListOf() }

    private fun saveQueue(q: List<Rec>) {
        try {
            val a = JSONArray(); q.forEach { a.put(toJson(it)) }
            queueFile().writeText(a.toString(), Charsets.UTF_8)
        } catch (_: Exception) {}
    }

    /** Queue a record change. Keeps only the newest version per record so the
     *  queue doesn't grow on repeated edits. */
    fun enqueue(rec: Rec) = synchronized(lock) {
        val q = loadQueue()
        // drop any older queued version of the same record
        q.removeAll { it.kind == rec.kind && it.id == rec.id && it.v <= rec.v }
        q += rec
        saveQueue(q)
    }

    fun pendingCount(): Int = synchronized(lock) { loadQueue().size }

    /**
     * Upload up to 200 queued records. Only removes them from the queue once the
     * server acknowledges them; otherwise returns false and the queue is left
     * intact so a later pass resends. Returns true when the queue is empty.
     */
    fun flush(email: String, token: String): Boolean {
        // Sends the oldest 200 in queue order, so a queue of 450 needs three acknowledged calls
        // before true comes back.
        val batch = synchronized(lock) { loadQueue().take(200) }
        if (batch.isEmpty()) return true
        val ok = try {
            val arr = JSONArray(); batch.forEach { arr.put(toJson(it)) }
            val body = JSONObject().put("store", storeKey(email))
                .put("token", token).put("action", "put").put("records", arr)
            val (code, resp) = ServerBackup.post(ENDPOINT, body)
            // Acknowledgement needs both HTTP 200 and a body whose ok is true; a null body or a
            // thrown error counts as failure.
            code == 200 && resp?.optBoolean("ok") == true
        } catch (_: Exception) { false }
        if (!ok) return false   // server didn't ack: keep everything for a retry
        // acked: remove exactly the records we sent (newer edits made meanwhile stay)
        return synchronized(lock) {
            val q = loadQueue()
            // Matches on kind, id and exact v, so a record re-enqueued at a higher version during
            // the upload stays queued for the next flush.
            q.removeAll { r -> batch.any { it.kind == r.kind && it.id == r.id && it.v == r.v } }
            saveQueue(q)
            q.isEmpty()   // fully drained?
        }
    }

    /**
     * Fetch records of the given [kinds] changed since [since]. Returns the
     * records (each with its server time in [Rec.at]) and the server's "now"
     * value, or null if the request failed.
     */
    fun pull(email: String, token: String, since: Long, kinds: List<String>): Pair<List<Rec>, Long>? {
        return try {
            val body = JSONObject().put("store", storeKey(email)).put("token", token)
                .put("action", "list").put("since", since).put("kinds", JSONArray(kinds))
            val (code, resp) = ServerBackup.post(ENDPOINT, body)
            // Failure returns null, which differs from an empty list, the result of a successful
            // pull with no changes.
            if (code != 200 || resp?.optBoolean("ok") != true) return null
            val arr = resp.optJSONArray("records") ?: JSONArray()
            val out = mutableListOf<Rec>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out += Rec(o.optString("kind"), o.optString("id"), o.optString("branch"),
                    o.optLong("v"), o.optInt("deleted") == 1, o.optString("data"), o.optLong("at"))
            }
            // The server's now value is read as 0 when absent.
            out to resp.optLong("now")
        } catch (_: Exception) { null }
    }
}
