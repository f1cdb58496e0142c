package com.zennero.app.data

import com.zennero.app.model.OrderRecord
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Optional cloud backup.
 *
 * Devices talk to the backend over small JSON POST endpoints, on background threads so the UI never blocks:
 *
 *   - [backup]  : pushes the catalog only when it has changed, only the new/updated orders (one fingerprint
 *                 per order kept on-device), and settings when changed.
 *   - [restore] : pulls the store's catalog + settings + orders back onto this device.
 *   - [fetchCatalog] : returns the server's catalog only when it is not reported unchanged for the known version.
 *   - [fetchOrders]  : pulls orders changed since a given timestamp, plus deleted ids and any reset info.
 *
 * State (that store's per-order hash + timestamp, catalog and settings hash) is persisted so a re-backup only
 * sends what actually changed. Reports via a callback: null on success, or a human-readable error.
 */
object ServerBackup {

    const val BASE_URL = "https://server.example/rpos-api/"

    /** The backend to talk to: the `serverBase` setting, else [BASE_URL]. */
    internal val baseUrl: String get() = HostSettings.get("serverBase", null) ?: BASE_URL

    /**
     * This executor has a single thread, so backups, wipes and restores run one at a time in
     * submission order, and only one of them touches the state file at a time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "rpos-server-backup").apply { isDaemon = true }
    }

    /** Everything the server holds for one store. */
    class Restored(val catalog: JSONObject, val settings: Map<String, String>, val orders: List<OrderRecord>)

    /** A catalog snapshot the server is holding for a store, with its version. */
    class CatalogState(val version: Long, val catalog: JSONObject?)

    /** Orders that changed since the given timestamp, plus any reset to apply. */
    class OrderChanges(
        val orders: List<OrderRecord>,
        val now: Long,
        val resetAt: Long,
        val resetWhat: String,
        /** ids of orders reported deleted on the server, to drop from the local list. */
        val deleted: Set<String> = emptySet(),
    )

    /** Client-side backup state, persisted in one file. */
    private class State(
        var store: String = "",
        var catalogHash: String = "",
        var settingsHash: String = "",
        /** order id → fingerprint of what was last sent for it (so unchanged orders aren't re-sent). */
        val sentOrders: MutableMap<String, String> = mutableMapOf(),
        /** local time of the last successful backup. */
        var lastBackupAt: Long = 0L,
    )

    private fun stateFile(): File = File(AppPaths.dataDir(".rpos_data"), "server_backup.json")

    private fun loadState(): State {
        return try {
            val f = stateFile()
            // No file means no history, so the next backup sends the catalog, settings and every
            // order.
            if (!f.exists()) return State()
            val j = JSONObject(f.readText(Charsets.UTF_8))
            val map = mutableMapOf<String, String>()
            val so = j.optJSONObject("sentOrders")
            if (so != null) so.keys().asSequence().forEach { map[it] = so.optString(it) }
            State(
                store = j.optString("store"),
                catalogHash = j.optString("catalogHash"),
                settingsHash = j.optString("settingsHash"),
                sentOrders = map,
                lastBackupAt = j.optLong("lastBackupAt", 0L),
            )
        } catch (e: Exception) {
            // An unreadable file is treated like a missing one and leads to a full resend.
            e.printStackTrace()
            State()
        }
    }

    private fun saveState(s: State) {
        try {
            val so = JSONObject()
            s.sentOrders.forEach { (id, fp) -> so.put(id, fp) }
            stateFile().writeText(
                JSONObject().apply {
                    put("store", s.store)
                    put("catalogHash", s.catalogHash)
                    put("settingsHash", s.settingsHash)
                    put("sentOrders", so)
                    put("lastBackupAt", s.lastBackupAt)
                }.toString(),
                Charsets.UTF_8,
            )
        } catch (e: Exception) {
            // A failed write is only logged. Whatever it did not record is sent again by the next
            // backup.
            e.printStackTrace()
        }
    }

    /**
     * Lowercase hex, 64 characters for SHA-256.
     */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun storeKey(email: String): String = email.trim().replace(".", "_")

    /** The time of the last successful backup for this account (0 = never). */
    fun lastBackupAt(email: String): Long {
        val st = loadState()
        // State saved for a different store counts as never backed up.
        return if (st.store == storeKey(email)) st.lastBackupAt else 0L
    }

    /** The server's "error" message if it sent one, otherwise a generic message with the HTTP code. */
    private fun errorText(code: Int, reply: JSONObject?): String =
        reply?.optString("error").orEmpty().ifBlank { "Server error ($code)" }

    /** Low-level POST. Returns (httpCode, parsedJsonOrNullOnFailure) so callers can read the "error" field. */
    internal fun post(endpoint: String, body: JSONObject): Pair<Int, JSONObject?> {
        val conn = (URI(baseUrl + endpoint).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            // Waits up to 10 s to connect and 60 s for each read.
            readTimeout = 60_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        return try {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            val code = conn.responseCode
            // Non-2xx replies are read from errorStream, which can be null. An empty or non-JSON
            // body gives a null reply, and errorText then falls back to "Server error (code)".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.let { s ->
                BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() }
            }.orEmpty()
            val parsed = runCatching { JSONObject(raw) }.getOrNull()
            code to parsed
        } catch (e: Exception) {
            // Disconnects only when something throws, then rethrows so each caller's catch
            // produces its own failure result.
            conn.disconnect()
            throw e
        }
    }

    /**
     * Push a backup for [email]: the full catalog only if it changed, only the new/updated orders, and
     * settings only if changed. [onDone] gets an error string, or null on success.
     */
    fun backup(
        email: String,
        token: String,
        device: String,
        catalog: JSONObject,
        settings: Map<String, String>,
        orders: List<OrderRecord>,
        onDone: (error: String?) -> Unit,
    ) {
        executor.submit {
            val err = try {
                val store = storeKey(email)
                // The state file holds one store at a time. Backing up a different account starts
                // from empty state, and the first save replaces the previous store's hashes and
                // fingerprints.
                val st = loadState().let { if (it.store == store) it else State(store = store) }
                val catalogJson = catalog.toString()
                val catalogHash = sha256(catalogJson)
                // Build the settings object once, in a stable (sorted) order so its hash is consistent.
                val settingsJson = JSONObject().apply { settings.toSortedMap().forEach { (k, v) -> put(k, v) } }
                val settingsHash = sha256(settingsJson.toString())
                // The fingerprint hashes the same orderToJson output that goes into the request
                // body.
                val fps = orders.associate { it.id to sha256(LocalPosStorage.orderToJson(it).toString()) }
                // An order is sent when it has no recorded fingerprint or its current JSON hashes
                // differently from what was last accepted.
                val newOrders = orders.filter { st.sentOrders[it.id] != fps[it.id] }

                // Send in chunks of ORDERS_PER_REQUEST orders: the first request also carries the catalog and
                // settings when they changed, later ones carry only orders. Persist the fingerprints after EACH
                // chunk so a failure mid-way still remembers what got through and the next backup won't resend it.
                var sendCatalog = catalogHash != st.catalogHash
                // Empty settings are never sent and never replace a stored settings hash.
                var sendSettings = settingsHash != st.settingsHash && settings.isNotEmpty()
                var pending: List<OrderRecord> = newOrders
                var failure: String? = null
                // A do-while runs at least once. Even with no new orders, one request goes out
                // carrying the catalog and/or settings if they changed, or just store, token and
                // device otherwise. For example, 1,234 new orders go out as chunks of 500, 500 and
                // 234.
                do {
                    val chunk = pending.take(ORDERS_PER_REQUEST)
                    val body = JSONObject().apply {
                        put("store", store); put("token", token); put("device", device)
                        if (sendCatalog) put("catalog", JSONObject(catalogJson))
                        if (sendSettings) put("settings", settingsJson)
                        if (chunk.isNotEmpty()) {
                            val arr = JSONArray()
                            chunk.forEach { arr.put(LocalPosStorage.orderToJson(it)) }
                            put("orders", arr)
                        }
                    }
                    val (code, reply) = post("backup.php", body)
                    // HTTP 200 alone is not enough; the reply must also say "ok": true.
                    if (code != 200 || reply?.optBoolean("ok") != true) {
                        failure = errorText(code, reply)
                        break
                    }
                    // Only remember the catalog once the server actually stored it.
                    if (sendCatalog && reply.optString("catalog") != "skipped-empty") st.catalogHash = catalogHash
                    if (sendSettings) st.settingsHash = settingsHash
                    chunk.forEach { o -> fps[o.id]?.let { st.sentOrders[o.id] = it } }
                    // After the first accepted chunk, later chunks carry orders only.
                    sendCatalog = false
                    sendSettings = false
                    pending = pending.drop(chunk.size)
                    saveState(st) // persist progress per chunk
                } while (pending.isNotEmpty())

                // lastBackupAt moves only when every chunk was accepted. Progress from a failed
                // run is already saved per chunk.
                if (failure == null) {
                    st.lastBackupAt = System.currentTimeMillis()
                    saveState(st)
                }
                failure
            } catch (e: Exception) {
                e.printStackTrace()
                "Could not reach the backup server"
            }
            onDone(err)
        }
    }

    /** Maximum number of orders sent in one backup request. */
    private const val ORDERS_PER_REQUEST = 500

    // ── Live (immediate) pushes and polls — separate from the fingerprint-tracked [backup] above ──

    /** Pool for live pushes and polls, separate from [executor]. */
    private val liveExecutor: ExecutorService =
        Executors.newFixedThreadPool(3) { r -> Thread(r, "rpos-server-live").apply { isDaemon = true } }

    /**
     * Push a catalog to the backend right now, as a standalone upsert. Non-blocking; [onDone] gets
     * whether the server accepted it.
     */
    fun sendCatalogNow(
        email: String,
        token: String,
        device: String,
        catalog: JSONObject,
        onDone: (Boolean) -> Unit = {},
    ) {
        liveExecutor.submit {
            val ok = try {
                val body = JSONObject().apply {
                    put("store", storeKey(email))
                    put("token", token)
                    put("device", device)
                    put("catalog", catalog)
                }
                val (code, reply) = post("backup.php", body)
                code == 200 && reply?.optBoolean("ok") == true
            } catch (e: Exception) {
                false
            }
            onDone(ok)
        }
    }

    /**
     * Push ONLY a batch of orders to the backend, on the live pool. Unlike [sendCatalogNow], this sends
     * neither the catalog nor settings. Does nothing for an empty list.
     */
    fun sendOrdersNow(
        email: String,
        token: String,
        device: String,
        orders: List<OrderRecord>,
        onDone: (Boolean) -> Unit = {},
    ) {
        // For an empty list nothing is submitted and onDone is not called.
        if (orders.isEmpty()) return
        liveExecutor.submit {
            val ok = try {
                val arr = JSONArray()
                orders.forEach { arr.put(LocalPosStorage.orderToJson(it)) }
                val body = JSONObject().apply {
                    put("store", storeKey(email))
                    put("token", token)
                    put("device", device)
                    put("orders", arr)
                }
                val (code, reply) = post("backup.php", body)
                code == 200 && reply?.optBoolean("ok") == true
            } catch (e: Exception) {
                false
            }
            onDone(ok)
        }
    }

    /**
     * Pull the store's catalog from the server. Returns null when the server reports it unchanged for
     * [knownVersion], or on failure.
     */
    fun fetchCatalog(
        email: String,
        token: String,
        knownVersion: Long,
        onDone: (CatalogState?) -> Unit,
    ) {
        liveExecutor.submit {
            val result = try {
                val body = JSONObject().apply {
                    put("store", storeKey(email)); put("token", token); put("version", knownVersion)
                }
                val (code, reply) = post("catalog.php", body)
                // A reply marked "unchanged" reports null, the same as a failure.
                if (code == 200 && reply?.optBoolean("ok") == true && !reply.optBoolean("unchanged", false)) {
                    // The version defaults to 0 and catalog may be null when the reply omits them.
                    CatalogState(version = reply.optLong("version", 0), catalog = reply.optJSONObject("catalog"))
                } else null
            } catch (e: Exception) {
                null
            }
            onDone(result)
        }
    }

    /**
     * Pull the orders that changed on the server since [since], the ids of deleted orders, and any reset
     * reported by the server. Reports null on failure.
     */
    fun fetchOrders(
        email: String,
        token: String,
        since: Long,
        onDone: (OrderChanges?) -> Unit,
    ) {
        liveExecutor.submit {
            val result = try {
                val body = JSONObject().apply {
                    put("store", storeKey(email)); put("token", token); put("action", "list"); put("since", since)
                }
                val (code, reply) = post("orders.php", body)
                if (code == 200 && reply?.optBoolean("ok") == true) {
                    val arr = reply.optJSONArray("orders")
                    // Entries that orderFromJson maps to null are dropped.
                    val orders = if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { LocalPosStorage.orderFromJson(arr.optJSONObject(it)) }
                    val darr = reply.optJSONArray("deleted")
                    // Blank ids are dropped.
                    val gone = if (darr == null) emptySet() else (0 until darr.length()).mapNotNull { darr.optString(it).takeIf { s -> s.isNotBlank() } }.toSet()
                    // "now" defaults to [since], so the next poll repeats the same window when the
                    // server omits it. A missing resetAt is 0 and a missing resetWhat is "".
                    OrderChanges(orders, reply.optLong("now", since), reply.optLong("resetAt", 0), reply.optString("resetWhat"), gone)
                } else null
            } catch (e: Exception) {
                null
            }
            onDone(result)
        }
    }

    /**
     * Send [ids] to the server and get back those it does not hold. Blocking; null on failure.
     */
    fun missingOrders(email: String, token: String, ids: List<String>): List<String>? = try {
        val body = JSONObject().apply {
            put("store", storeKey(email)); put("token", token); put("action", "missing"); put("ids", JSONArray(ids))
        }
        val (code, reply) = post("orders.php", body)
        val arr = reply?.optJSONArray("missing")
        if (code == 200 && reply?.optBoolean("ok") == true && arr != null) (0 until arr.length()).map { arr.optString(it) } else null
    } catch (e: Exception) {
        null
    }

    /**
     * Ask the server to wipe the store's online data. [deleteOrders] tells it whether to remove the
     * orders; [what] names what to reset.
     */
    fun wipeOrders(email: String, token: String, resetAt: Long, what: String, deleteOrders: Boolean, onDone: (Boolean) -> Unit) {
        // Runs on the same single-thread executor as backups, so a wipe never overlaps a backup or
        // restore.
        executor.submit {
            val ok = try {
                val body = JSONObject().apply {
                    put("store", storeKey(email)); put("token", token); put("action", "wipe")
                    put("resetAt", resetAt); put("what", what); put("deleteOrders", deleteOrders)
                }
                val (code, reply) = post("orders.php", body)
                code == 200 && reply?.optBoolean("ok") == true
            } catch (e: Exception) {
                false
            }
            onDone(ok)
        }
    }

    /**
     * Pull [email]'s catalog, settings, and orders from the server. Callback receives the data (or null)
     * and an error string (null on success). All callbacks fire off the background thread.
     */
    fun restore(
        email: String,
        token: String,
        onDone: (Restored?, error: String?) -> Unit,
    ) {
        executor.submit {
            var called = false
            try {
                val (code, reply) = post("restore.php", JSONObject().apply { put("store", storeKey(email)); put("token", token) })
                // return@submit leaves the task after the error has been reported, so onDone fires
                // exactly once.
                if (code != 200 || reply?.optBoolean("ok") != true) { called = true; onDone(null, errorText(code, reply)); return@submit }
                val so = reply.optJSONObject("settings")
                val settings = mutableMapOf<String, String>()
                if (so != null) so.keys().asSequence().forEach { settings[it] = so.optString(it) }
                val arr = reply.optJSONArray("orders")
                val orders = if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { LocalPosStorage.orderFromJson(arr.optJSONObject(it)) }
                // A missing catalog is restored as an empty object, not null.
                called = true
                onDone(Restored(reply.optJSONObject("catalog") ?: JSONObject(), settings, orders), null)
            } catch (e: Exception) {
                e.printStackTrace()
                if (!called) onDone(null, "Could not reach the backup server")
            }
        }
    }
}
