package com.zennero.app.data

import com.zennero.app.model.OrderRecord
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Same-Wi-Fi order sync between devices of the same store.
 *
 * One device runs an embedded web server on port 8765; the others connect to it over the LAN.
 * Everything is scoped by a key = sha256(storeEmail) so two different accounts never see each
 * other's seats.
 *
 * All endpoints require the store key (?k=).
 *
 *   GET  /ping                → { ok, app:"rpos", id } (discovery + identity)
 *   GET  /orders              → { ok, orders:[…] }      open bills + up to 60 closed ones
 *   GET  /catalog             → catalog snapshot JSON
 *   POST /order               → a POS → hub            { ok }
 *   GET  /changes?since=N     → POS → hub delta (ops + which were phone orders) { seq, inst, orders, ph }
 *   POST /peer-order(?ph=1)   → hub → POS, or phone → POS (same store, same network)
 */
object LanSync {
    const val PORT = 8765

    @Volatile private var key = ""
    @Volatile private var onPeerOrder: ((OrderRecord, Boolean) -> Unit)? = null  // (order, fromPhone)
    /** Random id for THIS process — lets a peer tell instances apart. */
    private val instanceId = UUID.randomUUID().toString().take(8)
    @Volatile private var onOrder: ((OrderRecord) -> Unit)? = null

    /** Point this device at a store (by account email). Call before start/discover. */
    fun setStore(email: String) {
        val k = MessageDigest.getInstance("SHA-256").digest(email.trim().lowercase().toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)
        key = k
    }

    // ─────────────────────────── Hub (the one POS) ───────────────────────────

    private var server: ServerSocket? = null
    @Volatile private var ordersProvider: (() -> List<OrderRecord>)? = null
    @Volatile private var catalogProvider: (() -> String)? = null

    /** Start serving. Safe to call repeatedly: the callbacks are updated, the server is opened only once. */
    @Synchronized
    fun startHub(provider: () -> List<OrderRecord>, catalog: () -> String, onPeerIn: (OrderRecord, Boolean) -> Unit, onOrderIn: (OrderRecord) -> Unit) {
        onPeerOrder = onPeerIn
        ordersProvider = provider
        catalogProvider = catalog
        onOrder = onOrderIn
        if (server != null) return
        val s = try { ServerSocket(PORT) } catch (e: Exception) { HealthLog.error("Wi-Fi sync: could not open port $PORT (${e.message})"); return }
        server = s
        Thread({
            while (!s.isClosed) {
                val client = try { s.accept() } catch (e: Exception) { break }
                Thread { handle(client) }.apply { isDaemon = true }.start()
            }
        }, "rpos-lan-hub").apply { isDaemon = true }.start()
    }

    private fun readLine(inp: InputStream): String? {
        val sb = StringBuilder()
        while (sb.length < 8192) { val b = inp.read(); if (b < 0) return if (sb.isEmpty()) null else sb.toString(); if (b == '\n'.code) return sb.toString().trimEnd('\r'); sb.append(b.toChar()) }
        return sb.toString()
    }

    private fun handle(sock: Socket) {
        try {
            sock.use { s ->
                s.soTimeout = 8000
                val inp = s.getInputStream().buffered()
                val head = readLine(inp) ?: return
                val parts = head.split(" ")
                var len = 0
                while (true) { val h = readLine(inp) ?: break; if (h.isEmpty()) break; if (h.startsWith("content-length:", true)) len = h.substringAfter(":").trim().toIntOrNull() ?: 0 }
                val body = ByteArray(len.coerceIn(0, 2_000_000)); var rd = 0
                while (rd < body.size) { val n = inp.read(body, rd, body.size - rd); if (n < 0) break; rd += n }
                val method = parts.getOrElse(0) { "" }
                val target = parts.getOrElse(1) { "/" }
                val path = target.substringBefore("?")
                val query = target.substringAfter("?", "")
                val out = s.getOutputStream()
                if (key.isBlank() || !query.split("&").contains("k=$key")) { reply(out, 401, """{"ok":false}"""); return@use }
                when {
                    method == "GET" && path == "/ping" -> reply(out, 200, """{"ok":true,"app":"rpos","id":"$instanceId"}""")
                    method == "GET" && path == "/catalog" -> {
                        val cat = try { catalogProvider?.invoke() } catch (e: Exception) { null }
                        if (cat == null) reply(out, 404, """{"ok":false}""") else reply(out, 200, cat)
                    }
                    method == "GET" && path == "/orders" -> {
                        val all = try { ordersProvider?.invoke() ?: emptyList() } catch (e: Exception) { emptyList() }
                        val arr = org.json.JSONArray()
                        (all.filter { it.isOpen() } + all.filter { !it.isOpen() }.take(60)).forEach { arr.put(LocalPosStorage.orderToJson(it)) }
                        reply(out, 200, JSONObject().put("ok", true).put("orders", arr).toString())
                    }
                    method == "POST" && path == "/order" -> {
                        val o = LocalPosStorage.orderFromJson(JSONObject(String(body, 0, rd, Charsets.UTF_8)))
                        if (o == null) reply(out, 400, """{"ok":false}""") else { onOrder?.invoke(o); reply(out, 200, """{"ok":true}""") }
                    }
                    method == "GET" && path == "/changes" -> {
                        val since = query.split("&").firstOrNull { it.startsWith("since=") }?.substringAfter("=")?.toLongOrNull() ?: -1L
                        val arr = org.json.JSONArray(); val ph = org.json.JSONArray()
                        var seq = 0L
                        synchronized(changeLog) { seq = changeSeq; if (since >= 0) changeLog.values.filter { it.first > since }.sortedBy { it.first }
                            .forEach { arr.put(LocalPosStorage.orderToJson(it.second)); if (phoneIds.contains(it.second.id)) ph.put(it.second.id) } }
                        reply(out, 200, JSONObject().put("ok", true).put("seq", seq).put("inst", instanceId).put("orders", arr).put("ph", ph).toString())
                    }
                    method == "POST" && path == "/peer-order" -> {
                        val o = LocalPosStorage.orderFromJson(JSONObject(String(body, 0, rd, Charsets.UTF_8)))
                        if (o == null) reply(out, 400, """{"ok":false}""") else { onPeerOrder?.invoke(o, query.split("&").contains("ph=1")); reply(out, 200, """{"ok":true}""") }
                    }
                    else -> reply(out, 404, """{"ok":false}""")
                }
            }
        } catch (e: Exception) { /* bad request — ignore */ }
    }

    // ─────────────────────────── Client (other devices) ───────────────────────────

    /** The hub this device synced to, or null. */
    @Volatile var hubHost: String? = null
        private set

    private fun request(host: String, method: String, path: String, body: String?, connectMs: Int, readMs: Int): Pair<Int, String>? = try {
        Socket().use { s ->
            s.connect(InetSocketAddress(host, PORT), connectMs)
            s.soTimeout = readMs
            val payload = body?.toByteArray(Charsets.UTF_8)
            val req = buildString {
                append("$method $path${if (path.contains("?")) "&" else "?"}k=$key HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n")
                if (payload != null) append("Content-Type: application/json\r\nContent-Length: ${payload.size}\r\n")
                append("\r\n")
            }
            val os = s.getOutputStream()
            os.write(req.toByteArray(Charsets.UTF_8)); payload?.let { os.write(it) }; os.flush()
            val raw = s.getInputStream().readBytes().toString(Charsets.UTF_8)
            val code = raw.substringBefore("\r\n").split(" ").getOrNull(1)?.toIntOrNull() ?: 0
            code to raw.substringAfter("\r\n\r\n", "")
        }
    } catch (e: Exception) { null }

    private fun localPrefixes(): List<String> {
        val out = mutableSetOf<String>()
        try {
            java.net.NetworkInterface.getNetworkInterfaces().toList().forEach { ni ->
                if (!ni.isUp || ni.isLoopback) return@forEach
                ni.interfaceAddresses.forEach { ia ->
                    val a = ia.address
                    if (a is Inet4Address && a.isSiteLocalAddress) out += a.hostAddress.substringBeforeLast('.')
                }
            }
        } catch (_: Exception) {}
        return out.toList()
    }

    @Volatile private var lastScan = 0L
    /** Scan the local /24s for a hub serving our store (at most every 15 s); otherwise return the known host. */
    private fun discover(): String? {
        val now = System.currentTimeMillis()
        if (now - lastScan >= 15_000 && key.isNotBlank()) {
            lastScan = now
            val pool = Executors.newFixedThreadPool(48)
            try {
                val tasks = localPrefixes().flatMap { p -> (1..254).map { "$p.$it" } }.map { host ->
                    Callable<String?> {
                        val open = try { Socket().use { it.connect(InetSocketAddress(host, PORT), 350); true } } catch (e: Exception) { false }
                        if (!open) return@Callable null
                        val r = request(host, "GET", "/ping", null, 800, 1500)
                        if (r != null && r.first == 200) host else null
                    }
                }
                val found = pool.invokeAll(tasks).mapNotNull { try { it.get() } catch (e: Exception) { null } }.firstOrNull()
                if (found != null) markFound(found)
                return found
            } finally { pool.shutdownNow() }
        }
        return hubHost
    }

    @Volatile var onHubFound: ((String) -> Unit)? = null

    private fun markFound(host: String) {
        val fresh = hubHost != host; hubHost = host
        if (fresh) try { onHubFound?.invoke(host) } catch (e: Exception) {}
    }

    private fun hub(): String? = hubHost ?: discover()

    /** Orders on the hub, or null if none reachable. */
    fun fetchOrders(): List<OrderRecord>? {
        val h = hub() ?: return null
        val r = request(h, "GET", "/orders", null, 1500, 5000)
        if (r == null || r.first != 200) { hubHost = null; return null }
        return try {
            val arr = JSONObject(r.second).optJSONArray("orders") ?: return emptyList()
            (0 until arr.length()).mapNotNull { LocalPosStorage.orderFromJson(arr.optJSONObject(it)) }
        } catch (e: Exception) { null }
    }

    /** The hub's catalog JSON, or null. */
    fun fetchCatalog(): String? {
        val h = hub() ?: return null
        val r = request(h, "GET", "/catalog", null, 1500, 8000)
        if (r == null) { hubHost = null; return null }
        return if (r.first == 200) r.second else null
    }

    private val pending = ConcurrentHashMap<String, OrderRecord>()
    /** Queue an upload to the hub (delivered in background, kept queued until it lands). */
    fun send(order: OrderRecord) { pending[order.id] = order; Thread { flush() }.apply { isDaemon = true }.start() }

    @Synchronized
    fun flush() {
        if (pending.isEmpty()) return
        val h = hub() ?: return
        for ((id, o) in pending.entries.toList()) {
            val r = request(h, "POST", "/order", LocalPosStorage.orderToJson(o).toString(), 1500, 6000)
            if (r != null && r.first == 200) pending.remove(id, o)
            else if (r == null) { hubHost = null; return }  // hub gone — keep queued, stop trying for now
        }
    }

    // ─────────────────────────── Mesh: multi-POS on one LAN (no internet needed) ───────────────────────────
    // Every POS runs the server, finds its peers on the LAN, and gossips room orders peer-to-peer.

    // ── Mesh: every POS a server, finds peers on the LAN, gossips orders peer-to-peer ──
    private val peers = ConcurrentHashMap<String, Long>()                 // ip → lastSeen
    private val peerQueue = ConcurrentHashMap<String, ConcurrentHashMap<String, OrderRecord>>() // peerIp → (orderId → order)
    @Volatile private var lastPeerScan = 0L

    private fun selfIps(): Set<String> = try {
        java.net.NetworkInterface.getNetworkInterfaces().toList().flatMap { ni ->
            ni.interfaceAddresses.mapNotNull { it.address?.hostAddress }
        }.toSet()
    } catch (e: Exception) { emptySet() }

    /** Scan the LAN for other instances of our app (exclude ourselves). Periodic; scans more often
     *  while we have no peers yet. */
    @Throws(InterruptedException::class)
    fun refreshPeers() {
        if (key.isBlank()) return
        val now = System.currentTimeMillis()
        val interval = if (peers.isEmpty()) 12_000L else 45_000L
        if (now - lastPeerScan < interval) return
        lastPeerScan = now
        val mine = selfIps()
        val pool = Executors.newFixedThreadPool(48)
        try {
            val tasks = localPrefixes().flatMap { p -> (1..254).map { "$p.$it" } }.filter { it !in mine }.map { host ->
                Callable<String?> {
                    val open = try { Socket().use { it.connect(InetSocketAddress(host, PORT), 350); true } } catch (e: Exception) { return@Callable null }
                    if (!open) return@Callable null
                    val r = request(host, "GET", "/ping", null, 800, 1500)
                    if (r == null || r.first != 200) return@Callable null
                    val pid = try { JSONObject(r.second).optString("id") } catch (e: Exception) { "" }
                    if (pid == instanceId) null else host
                }
            }
            val found = pool.invokeAll(tasks).mapNotNull { try { it.get() } catch (e: Exception) { null } }.toSet()
            peers.keys.toList().forEach { if (it !in found) peers.remove(it) }
            found.forEach { peers[it] = now }
        } finally { pool.shutdownNow() }
    }

    /** Whether the last scan found any peer POS. */
    fun hasPeers(): Boolean = peers.isNotEmpty()

    /** Pull every room ORDER straight from all peer POS devices (mesh sync — no internet). */
    fun fetchPeerOrders(): List<OrderRecord> {
        val all = mutableListOf<OrderRecord>()
        peers.keys.toList().forEach { p ->
            val r = request(p, "GET", "/orders", null, 1500, 5000)
            if (r == null) { peers.remove(p); return@forEach }
            if (r.first == 200) try {
                val arr = JSONObject(r.second).optJSONArray("orders") ?: return@forEach
                for (i in 0 until arr.length()) LocalPosStorage.orderFromJson(arr.optJSONObject(i))?.let { all.add(it) }
            } catch (e: Exception) {}
        }
        return all
    }

    // ── Cursor-based mesh sync: ships only what changed since each peer last saw us ──
    private val changeLog = LinkedHashMap<String, Pair<Long, OrderRecord>>() // orderId → (seq asc, latest op)
    @Volatile private var changeSeq = 0L
    private val peerCursor = ConcurrentHashMap<String, Pair<String, Long>>() // peerIp → (their inst, lastSeq)
    private val phoneIds: MutableSet<String> = java.util.Collections.newSetFromMap(ConcurrentHashMap())

    /** Mark an order as taken on a phone; the set is cleared once it grows past 500 ids. */
    fun markPhoneOrder(id: String) {
        if (phoneIds.size > 500) phoneIds.clear()
        phoneIds.add(id)
    }

    /** Record a room-order op into the change log (also called by sendToPeers). Keeps the newest 300. */
    fun recordChange(o: OrderRecord) = synchronized(changeLog) {
        changeSeq++; changeLog.remove(o.id); changeLog[o.id] = changeSeq to o
        if (changeLog.size > 300) changeLog.keys.remove(changeLog.keys.first())
    }

    /** Pull only the ops each peer changed since our last cursor and hand them to [apply]. */
    fun pollPeerChanges(apply: (OrderRecord, Boolean) -> Unit) {
        peers.keys.toList().forEach { p ->
            val cur = peerCursor[p]
            val r = request(p, "GET", "/changes?since=${cur?.second ?: -1}", null, 1500, 5000)
            if (r == null) { peers.remove(p); return@forEach }
            if (r.first != 200) return@forEach
            try {
                val j = JSONObject(r.second)
                val inst = j.optString("inst"); val seq = j.optLong("seq")
                if (cur == null || cur.first != inst) { peerCursor[p] = inst to seq; return@forEach } // first/changed: baseline
                val ph = HashSet<String>()
                j.optJSONArray("ph")?.let { a -> for (i in 0 until a.length()) ph.add(a.optString(i)) }
                j.optJSONArray("orders")?.let { a ->
                    for (i in 0 until a.length()) LocalPosStorage.orderFromJson(a.optJSONObject(i))?.let { apply(it, ph.contains(it.id)) }
                }
                peerCursor[p] = inst to seq
            } catch (e: Exception) {}
        }
    }

    /** Gossip our order to every known peer (best-effort; queued + retried). Also records our own change. */
    fun sendToPeers(order: OrderRecord) {
        if (key.isBlank()) return
        recordChange(order)
        peers.keys.forEach { peerQueue.getOrPut(it) { ConcurrentHashMap() }[order.id] = order }
        Thread { flushPeers() }.apply { isDaemon = true }.start()
    }

    @Synchronized
    fun flushPeers() {
        peerQueue.entries.toList().forEach { (p, q) ->
            if (q.isEmpty() || !peers.containsKey(p)) return@forEach
            for ((id, o) in q.entries.toList()) {
                val isPhone = id in phoneIds
                val r = request(p, "POST", if (isPhone) "/peer-order?ph=1" else "/peer-order", LocalPosStorage.orderToJson(o).toString(), 1500, 6000)
                if (r == null) { peers.remove(p); break } else q.remove(id, o)
            }
        }
    }

    private fun reply(out: OutputStream, code: Int, json: String) {
        val b = json.toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 $code ${if (code == 200) "OK" else "Error"}\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: ${b.size}\r\nConnection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.UTF_8)); out.write(b); out.flush()
    }
}
