/*
 * A single object runs both ends of a small JSON-over-HTTP/1.1 exchange on raw sockets: a server
 * thread that answers ping, order, catalog and change-feed requests, and client calls that push to
 * and pull from a hub host and from peer instances. Every outgoing request carries the store key
 * from setStore as a `k=` query pair, and the server refuses any request without it, so setStore
 * has to run before serving or sending. Hubs and peers are found by probing every address of each
 * local /24 prefix, then cached, and they are dropped again after failed requests. Outgoing orders
 * and catalogs wait in queues that are flushed on daemon threads and cleared only after a success.
 * Peers read each other's edits through a sequence-numbered change log.
 */
package com.zennero.app.data

import com.zennero.app.model.OrderRecord
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * LAN sync over a minimal HTTP server on port 8765. Clients discover the hub by scanning the
 * local /24 for that port and matching the same store key (derived from the store email). The
 * hub answers GET /orders and POST /order; POS instances also replicate orders to each other.
 */
object LanSync {
    const val PORT = 8765
    /**
     * Stays blank until setStore runs. While it is blank, the server answers 401 to every request
     * and most client entry points return early.
     */
    @Volatile private var key = ""

    fun setStore(email: String) {
        key = MessageDigest.getInstance("SHA-256")
            .digest(email.trim().lowercase().toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)
    }

    // ───────── host side (the POS that owns the ledger) ─────────
    private var server: ServerSocket? = null
    /**
     * Read on connection threads and replaced on every startHub call.
     */
    @Volatile private var ordersProvider: (() -> List<OrderRecord>)? = null
    @Volatile private var onOrder: ((OrderRecord) -> Unit)? = null

    /**
     * Synchronized so two callers cannot both see a null server and both try to bind. The
     * callbacks are swapped in before the early return, so a later call rebinds the handlers
     * without opening a second socket.
     */
    @Synchronized
    fun startHub(provider: () -> List<OrderRecord>, catalog: () -> String, onPeerIn: (OrderRecord, Boolean) -> Unit, onOrderIn: (OrderRecord) -> Unit, onCatalog: (String) -> Unit = {}) {
        onCatalogIn = onCatalog
        onPeerOrder = onPeerIn
        ordersProvider = provider; catalogProvider = catalog; onOrder = onOrderIn
        if (server != null) return
        // If binding fails, for example because the port is taken, server stays null, so a later
        // startHub call tries again.
        val ss = try { ServerSocket(PORT) } catch (e: Exception) {
            HealthLog.error("Wi-Fi sync: could not open port $PORT (${e.message})"); return
        }
        server = ss
        Thread({
            while (!ss.isClosed) {
                // accept throws once the socket is closed, which ends the loop. Each accepted
                // connection gets its own daemon thread.
                val c = try { ss.accept() } catch (_: Exception) { break }
                Thread { handle(c) }.apply { isDaemon = true }.start()
            }
        }, "rpos-lan-hub").apply { isDaemon = true }.start()
    }

    /**
     * Reads single bytes instead of using a Reader, so no decoder buffer swallows bytes that
     * belong to the body. Each byte maps to one char, a line stops at 8192 chars, and a trailing
     * CR from CRLF is stripped. It returns null only when the stream ends before any byte.
     */
    private fun readLine(inp: java.io.InputStream): String? {
        val sb = StringBuilder()
        while (sb.length < 8192) {
            val v = inp.read()
            if (v < 0) return if (sb.isEmpty()) null else sb.toString()
            if (v == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(v.toChar())
        }
        return sb.toString()
    }

    /**
     * Parses the request line, then the headers, then a body of Content-Length bytes, checks the
     * key and dispatches on method and path. Any exception closes the socket without a reply.
     */
    private fun handle(sock: Socket) {
        try {
            sock.use { s ->
                s.soTimeout = 8000
                // One buffered stream for headers and body, so no header bytes are lost to the body read.
                val inp = s.inputStream.buffered()
                // Request line + headers, read byte-by-byte so no bytes leak into the body buffer.
                var line: String? = readLine(inp) ?: return
                // For example, "GET /orders?k=abc HTTP/1.1" gives [GET, /orders?k=abc, HTTP/1.1].
                val parts = line!!.split(" ")
                var contentLength = 0
                while (true) {
                    val h = readLine(inp) ?: break
                    if (h.isEmpty()) break
                    if (h.startsWith("content-length:", true))
                        // The header name is matched without regard to case. An unparsable value
                        // yields 0, so no body is read.
                        contentLength = h.substringAfter(":").trim().toIntOrNull() ?: 0
                }
                // The size is clamped to 0..2,000,000 bytes. got counts the bytes actually
                // received, because the stream may end early, and later decoding uses only those
                // bytes.
                val body = ByteArray(contentLength.coerceIn(0, 2_000_000))
                var got = 0
                while (got < body.size) {
                    val n = inp.read(body, got, body.size - got)
                    if (n < 0) break
                    got += n
                }
                val method = parts.getOrElse(0) { "" }
                val target = parts.getOrElse(1) { "/" }
                val path = target.substringBefore("?")
                val query = target.substringAfter("?", "")
                val out = s.outputStream
                // The exact pair must be present after splitting on '&': "/order?k=abc&ph=1"
                // splits to [k=abc, ph=1]. This check runs before every route, /ping included, so
                // scans only find hosts with the same key.
                if (key.isBlank() || !query.split("&").contains("k=$key")) { reply(out, 401, "{\"ok\":false}"); return@use }
                when {
                    // The returned id lets refreshPeers recognise and skip its own instance.
                    method == "GET" && path == "/ping" -> reply(out, 200, "{\"ok\":true,\"app\":\"rpos\",\"id\":\"$instanceId\"}")
                    method == "GET" && path == "/catalog" -> {
                        // A missing or throwing provider yields 404.
                        val cat = try { catalogProvider?.invoke() } catch (_: Exception) { null }
                        if (cat == null) reply(out, 404, "{\"ok\":false}") else reply(out, 200, cat)
                    }
                    method == "POST" && path == "/catalog" -> {
                        val json = String(body, 0, got, Charsets.UTF_8)
                        // With no callback registered, the safe call is skipped and applied is
                        // still true. Only an exception thrown by the callback produces 500.
                        val applied = try { onCatalogIn?.invoke(json); true } catch (_: Exception) { false }
                        if (applied) reply(out, 200, "{\"ok\":true}") else reply(out, 500, "{\"ok\":false}")
                    }
                    method == "GET" && path == "/orders" -> {
                        // Every open order is sent, then at most 60 non-open ones in the
                        // provider's order. With 5 open and 100 closed orders, the array holds 65
                        // entries.
                        val all = try { ordersProvider?.invoke() ?: emptyList() } catch (_: Exception) { emptyList() }
                        val arr = JSONArray()
                        all.filter { it.isOpen }.forEach { arr.put(LocalPosStorage.orderToJson(it)) }
                        all.filter { !it.isOpen }.take(60).forEach { arr.put(LocalPosStorage.orderToJson(it)) }
                        reply(out, 200, JSONObject().put("ok", true).put("orders", arr).toString())
                    }
                    method == "GET" && path == "/changes" -> {
                        // Delta poll: orders this instance changed after the `since` seq cursor;
                        // no cursor (first contact) returns only the current seq.
                        val since = query.split("&").firstOrNull { it.startsWith("since=") }
                            ?.substringAfter("=")?.toLongOrNull() ?: -1L
                        val arr = JSONArray(); val ph = JSONArray()
                        var seq = 0L
                        // Holding the changeLog lock keeps seq and the entries consistent with
                        // recordChange. For example, since=7 with entries at seq 6, 8 and 9
                        // returns the orders at 8 and 9 in that order, with seq=9.
                        synchronized(changeLog) {
                            seq = changeSeq
                            if (since >= 0L) {
                                changeLog.values.filter { it.first > since }.sortedBy { it.first }.forEach { e ->
                                    arr.put(LocalPosStorage.orderToJson(e.second))
                                    // Tells the poller which returned orders are marked
                                    // phone-originated, so it can keep that flag.
                                    if (phoneIds.contains(e.second.id)) ph.put(e.second.id)
                                }
                            }
                        }
                        reply(out, 200, JSONObject().put("ok", true).put("seq", seq).put("inst", instanceId)
                            .put("orders", arr).put("ph", ph).toString())
                    }
                    method == "POST" && path == "/order" -> {
                        // A body that is not valid JSON makes JSONObject throw, which ends the
                        // connection with no response. Valid JSON that orderFromJson rejects gets
                        // 400.
                        val o = LocalPosStorage.orderFromJson(JSONObject(String(body, 0, got, Charsets.UTF_8)))
                        if (o == null) reply(out, 400, "{\"ok\":false}") else { onOrder?.invoke(o); reply(out, 200, "{\"ok\":true}") }
                    }
                    method == "POST" && path == "/peer-order" -> {
                        // Replicated from a peer instance; `ph=1` marks the order as phone-originated.
                        val o = LocalPosStorage.orderFromJson(JSONObject(String(body, 0, got, Charsets.UTF_8)))
                        if (o == null) reply(out, 400, "{\"ok\":false}") else {
                            // The flag is true only when the query contains exactly "ph=1".
                            onPeerOrder?.invoke(o, query.split("&").contains("ph=1")); reply(out, 200, "{\"ok\":true}")
                        }
                    }
                    else -> reply(out, 404, "{\"ok\":false}")
                }
            }
        } catch (_: Exception) { }
    }

    // ───────── client side (the phone/tablet ordering) ─────────
    @Volatile var hubHost: String? = null
        private set
    /**
     * Time of the last hub scan, used to throttle discover.
     */
    @Volatile private var lastScan = 0L

    /**
     * Sends one request per connection with "Connection: close", then reads until the server
     * closes. The status is the second token of the first line and the body is whatever follows
     * the first blank line. It returns null on any connect, write or timeout error, and code 0 if
     * the status line cannot be parsed. Callers treat null as unreachable and non-200 as reached
     * but refused.
     */
    private fun request(host: String, method: String, path: String, body: String?, connMs: Int, readMs: Int): Pair<Int, String>? = try {
        Socket().use { s ->
            s.connect(InetSocketAddress(host, PORT), connMs)
            s.soTimeout = readMs
            val b = body?.toByteArray(Charsets.UTF_8)
            // "/changes?since=5" becomes "/changes?since=5&k=<key>", while "/orders" becomes
            // "/orders?k=<key>".
            val sep = if (path.contains("?")) "&" else "?"
            val head = buildString {
                append("$method $path${sep}k=$key HTTP/1.1\r\n")
                append("Host: $host\r\n")
                append("Connection: close\r\n")
                if (b != null) { append("Content-Type: application/json\r\n"); append("Content-Length: ${b.size}\r\n") }
                append("\r\n")
            }
            s.outputStream.run { write(head.toByteArray(Charsets.UTF_8)); if (b != null) write(b); flush() }
            val text = s.inputStream.readBytes().toString(Charsets.UTF_8)
            val code = text.substringBefore("\r\n").split(" ").getOrNull(1)?.toIntOrNull() ?: 0
            code to text.substringAfter("\r\n\r\n")
        }
    } catch (_: Exception) { null }

    private fun localPrefixes(): List<String> {
        HostSettings.scanNets()?.let { return it }
        val out = mutableSetOf<String>()
        try {
            for (nif in Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (nif.isUp && !nif.isLoopback)
                    for (a in nif.interfaceAddresses) (a.address as? Inet4Address)?.let {
                        if (it.isSiteLocalAddress) out.add(it.hostAddress.substringBeforeLast('.'))
                    }
        } catch (_: Exception) {}
        return out.toList()
    }

    private fun discover(): String? {
        val now = System.currentTimeMillis()
        // Inside the 15 s window, or without a key, this returns the cached hubHost, which may be
        // null.
        if (now - lastScan < 15_000 || key.isBlank()) return hubHost
        lastScan = now
        val pool = Executors.newFixedThreadPool(48)
        try {
            // Each prefix expands to 254 host addresses.
            val candidates = localPrefixes().flatMap { p -> (1..254).map { "$p.$it" } }
            val found = pool.invokeAll(candidates.map { ip ->
                Callable<String?> {
                    // A 350 ms connect filters out closed ports before the costlier ping. The ping
                    // only returns 200 when the key matches.
                    val open = try { Socket().use { it.connect(InetSocketAddress(ip, PORT), 350); true } } catch (_: Exception) { false }
                    if (open && request(ip, "GET", "/ping", null, 800, 1500)?.first == 200) ip else null
                }
            }).mapNotNull { try { it.get() } catch (_: Exception) { null } }.firstOrNull()
            // Adopt the first host that answered the ping.
            if (found != null) markFound(found)
            return found
        } finally { pool.shutdownNow() }
    }

    /**
     * Scans only when no host is cached.
     */
    private fun hub(): String? = hubHost ?: discover()

    // Notify onHubFound only when the adopted host changes.
    private fun markFound(host: String) {
        val isNew = host != hubHost
        hubHost = host
        if (isNew) try { onHubFound?.invoke(host) } catch (_: Exception) {}
    }
    @Volatile private var failCount = 0
    /**
     * Any success that calls noteOk resets the count. After the reset, the next hub() call
     * rescans, subject to the 15 s throttle.
     */
    private fun noteFail() { if (++failCount >= 3) { hubHost = null; failCount = 0 } }   // re-discover after 3 misses
    private fun noteOk() { failCount = 0 }

    /** Fetch the hub's order list, or null if no hub / offline. */
    fun fetchOrders(): List<OrderRecord>? {
        val host = hub() ?: return null
        val r = request(host, "GET", "/orders", null, 1500, 5000)
        // A non-200 reply also counts as a failure. A parse failure returns null without counting
        // one.
        if (r?.first == 200) {
            noteOk()
            return try {
                // A missing "orders" array gives an empty list, and entries that fail to parse are
                // skipped.
                val arr = JSONObject(r.second).optJSONArray("orders") ?: return emptyList()
                (0 until arr.length()).mapNotNull { LocalPosStorage.orderFromJson(arr.optJSONObject(it)) }
            } catch (_: Exception) { null }
        }
        noteFail()
        return null
    }

    // Outbox: pushes are queued here and flushed off the caller's thread.
    private val pending = java.util.concurrent.ConcurrentHashMap<String, OrderRecord>()  // id -> newest version

    // ── catalog sync (same LAN plane): a POS can serve and receive the current catalog.
    @Volatile private var catalogProvider: (() -> String?)? = null
    @Volatile private var onCatalogIn: ((String) -> Unit)? = null
    /**
     * A single slot: a newer sendCatalog overwrites an older catalog that was never sent.
     */
    @Volatile private var pendingCatalog: String? = null

    /** App: fetch the catalog from the local POS (null if offline / no host). */
    fun fetchCatalog(): String? {
        val host = hub() ?: return null
        val r = request(host, "GET", "/catalog", null, 1500, 8000)
        // Only an unreachable host counts as a failure. A non-200 reply just returns null.
        if (r == null) { noteFail(); return null }
        return if (r.first == 200) r.second else null
    }

    /** fromPc=true -> push straight to the known peers; otherwise a single outbox slot for the hub,
     *  flushed off-thread so the caller never blocks. */
    fun sendCatalog(json: String, fromPc: Boolean) {
        if (key.isBlank()) return
        if (fromPc) {
            Thread {
                for (p in peers.keys.toList())
                    // Sent once with no queue, so a failed push is not retried. Peers that reply
                    // with any status are kept.
                    if (request(p, "POST", "/catalog", json, 1500, 8000) == null) peers.remove(p)
            }.apply { isDaemon = true }.start()
        } else {
            pendingCatalog = json
            Thread { flushCatalog() }.apply { isDaemon = true }.start()
        }
    }

    /**
     * Synchronized so concurrent flush threads do not post the same catalog twice.
     */
    @Synchronized
    fun flushCatalog() {
        val json = pendingCatalog ?: return
        val host = hub() ?: return   // host gone -> stays queued for next time
        val r = request(host, "POST", "/catalog", json, 1500, 8000)
        // The identity check clears the slot only if no newer catalog was stored during the
        // request, so that newer one stays queued.
        if (r?.first == 200) { if (pendingCatalog === json) pendingCatalog = null }
        else if (r == null) noteFail()
    }

    fun pendingIds(): Set<String> = pending.keys.toSet()

    /** Queue an order for the host's ledger (latest version of an id wins). Never blocks. */
    fun send(order: OrderRecord) {
        // Keyed by id, so two quick edits of the same order send only the latest version.
        pending[order.id] = order
        Thread { flush() }.apply { isDaemon = true }.start()
    }

    /**
     * Synchronized so the threads started by send run one at a time.
     */
    @Synchronized
    fun flush() {
        if (pending.isEmpty()) return
        val host = hub() ?: return   // host gone -> stays queued for next time
        for ((id, o) in pending.entries.toList()) {
            val want = LocalPosStorage.orderToJson(o).toString()
            val r = request(host, "POST", "/order", want, 1500, 6000)
            // remove(id, o) leaves a newer version queued mid-request in place. A non-200 reply
            // keeps the order and moves on. No reply counts a failure and stops, leaving the rest
            // for a later flush.
            if (r?.first == 200) pending.remove(id, o) else if (r == null) { noteFail(); break }
        }
    }

    // ───────── POS↔POS mesh ────
    private val instanceId = java.util.UUID.randomUUID().toString().take(8)
    /**
     * A concurrent set, read by handler threads and by flushPeers.
     */
    private val phoneIds = Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<String, Boolean>())

    /** Mark an order id as phone-originated (the set is cleared once it grows past 500 ids). */
    fun markPhoneOrder(id: String) { if (phoneIds.size > 500) phoneIds.clear(); phoneIds.add(id) }
    // ── record of this instance's order edits, served by GET /changes ──
    private val changeLog = LinkedHashMap<String, Pair<Long, OrderRecord>>()
    /**
     * Incremented only under the changeLog lock. It restarts at 0 with a new instanceId whenever
     * the process restarts, which pollPeerChanges detects through the instance id.
     */
    @Volatile private var changeSeq = 0L
    /**
     * The last change-feed position seen from each peer.
     */
    private val peerCursor = java.util.concurrent.ConcurrentHashMap<String, Pair<String, Long>>()  // ip -> (inst, seq)
    /**
     * Maps a peer address to the time it was last found by a scan.
     */
    private val peers = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /**
     * A separate outbox per peer address, keyed by order id with the latest version kept.
     */
    private val peerQueue = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.ConcurrentHashMap<String, OrderRecord>>()
    @Volatile private var lastPeerScan = 0L
    @Volatile var onHubFound: ((String) -> Unit)? = null   // called when a new hub host is adopted
    @Volatile private var onPeerOrder: ((OrderRecord, Boolean) -> Unit)? = null

    /**
     * Collects every address of every interface, IPv6 and loopback included, only to exclude this
     * device's own addresses from the scan.
     */
    private fun selfIps(): Set<String> = try {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { it.interfaceAddresses.mapNotNull { a -> a.address?.hostAddress } }.toSet()
    } catch (_: Exception) { emptySet() }

    /** Scan the LAN for other POS instances (Wi-Fi ping handshake by instance id). */
    @Throws(InterruptedException::class)
    fun refreshPeers() {
        if (key.isBlank()) return
        val now = System.currentTimeMillis()
        // Rescans after 12 s while no peers are known, or after 45 s once some are.
        if (now - lastPeerScan < if (peers.isEmpty()) 12_000 else 45_000) return
        lastPeerScan = now
        val mine = selfIps()
        val pool = Executors.newFixedThreadPool(48)
        try {
            val ips = localPrefixes().flatMap { p -> (1..254).map { "$p.$it" } }.filter { it !in mine }
            val found = pool.invokeAll(ips.map { ip -> Callable<String?> {
                val open = try { Socket().use { it.connect(InetSocketAddress(ip, PORT), 350); true } } catch (_: Exception) { false }
                if (!open) null else {
                    val r = request(ip, "GET", "/ping", null, 800, 1500)
                    if (r?.first == 200) {
                        val id = try { JSONObject(r.second).optString("id") } catch (_: Exception) { "" }
                        // The id comparison also excludes this instance when it answers on an
                        // address selfIps missed.
                        if (id != instanceId) ip else null
                    } else null
                }
            } }).mapNotNull { try { it.get() } catch (_: Exception) { null } }.toSet()
            // Peers absent from this scan are removed, and the ones found get the current time.
            peers.keys.toList().filter { it !in found }.forEach { peers.remove(it) }
            found.forEach { peers[it] = now }
        } finally { pool.shutdownNow() }
    }

    fun hasPeers(): Boolean = peers.isNotEmpty()

    /** GET /orders from every known peer (merged); peers that stop answering are dropped. */
    fun fetchPeerOrders(): List<OrderRecord> {
        // Orders are appended per peer without de-duplication, so an id held by two peers appears
        // twice.
        val out = mutableListOf<OrderRecord>()
        for (p in peers.keys.toList()) {
            val r = request(p, "GET", "/orders", null, 1500, 5000)
            if (r == null) { peers.remove(p); continue }
            if (r.first == 200) try {
                val arr = JSONObject(r.second).optJSONArray("orders") ?: continue
                for (i in 0 until arr.length()) LocalPosStorage.orderFromJson(arr.optJSONObject(i))?.let { out.add(it) }
            } catch (_: Exception) {}
        }
        return out
    }

    /** Log a locally-changed order for the /changes feed (latest version of an id wins, newest 300 kept). */
    fun recordChange(o: OrderRecord) {
        // Removing before the put moves the id to the end of insertion order, so the first key is
        // always the oldest change. If order A was logged at seq 4 and changes again, it becomes
        // (5, A) at the tail. Beyond 300 entries, the oldest is evicted.
        synchronized(changeLog) { changeSeq++; changeLog.remove(o.id); changeLog[o.id] = changeSeq to o
            if (changeLog.size > 300) changeLog.remove(changeLog.keys.first()) }
    }

    /** Delta-poll every peer's change log and hand each changed order to [apply]. */
    fun pollPeerChanges(apply: (OrderRecord, Boolean) -> Unit) {
        for (p in peers.keys.toList()) {
            // An unknown peer gets since=-1, so it replies with its current seq only.
            val cur = peerCursor[p]; val since = cur?.second ?: -1L
            val r = request(p, "GET", "/changes?since=$since", null, 1500, 5000)
            if (r == null) { peers.remove(p); continue }
            if (r.first != 200) continue
            try {
                val o = JSONObject(r.second); val inst = o.optString("inst"); val seqNow = o.optLong("seq")
                // On first contact, or after a peer restart, only the baseline is stored and no
                // orders are applied. For example, cursor (abc, 12) followed by a reply from inst
                // xyz at seq 3 becomes (xyz, 3).
                if (cur == null || cur.first != inst) { peerCursor[p] = inst to seqNow; continue }   // first contact: baseline
                val ph = HashSet<String>(); o.optJSONArray("ph")?.let { for (i in 0 until it.length()) ph.add(it.optString(i)) }
                o.optJSONArray("orders")?.let { arr -> for (i in 0 until arr.length())
                    LocalPosStorage.orderFromJson(arr.optJSONObject(i))?.let { apply(it, ph.contains(it.id)) } }
                // The cursor advances only after every order is applied. If parsing throws, the
                // old cursor stays and the same delta is fetched again next time.
                peerCursor[p] = inst to seqNow
            } catch (_: Exception) {}
        }
    }

    /** Replicate a locally-authored order to every peer (queued per peer and flushed off-thread;
     *  a peer that stops answering is dropped from the mesh). */
    fun sendToPeers(order: OrderRecord) {
        if (key.isBlank()) return
        recordChange(order)   // log it for the /changes feed
        // Only peers known at this moment get a queue entry.
        for (p in peers.keys) peerQueue.getOrPut(p) { java.util.concurrent.ConcurrentHashMap() }[order.id] = order
        Thread { flushPeers() }.apply { isDaemon = true }.start()
    }

    @Synchronized
    fun flushPeers() {
        for ((p, q) in peerQueue.entries.toList()) {
            // Queues of peers no longer known are skipped and keep their entries.
            if (q.isEmpty() || p !in peers.keys) continue
            for ((id, o) in q.entries.toList()) {
                // Carries the phone-originated mark to the receiving peer.
                val path = if (id in phoneIds) "/peer-order?ph=1" else "/peer-order"
                val r = request(p, "POST", path, LocalPosStorage.orderToJson(o).toString(), 1500, 6000)
                // Any reply, even a non-200 one, removes the entry. No reply drops the peer and
                // stops its queue for this pass.
                if (r == null) { peers.remove(p); break } else q.remove(id, o)
            }
        }
    }

    private fun reply(out: java.io.OutputStream, code: Int, json: String) {
        val b = json.toByteArray(Charsets.UTF_8)
        // Only 200 gets the reason "OK", and every other code says "Error". Content-Length counts
        // UTF-8 bytes, not characters.
        val head = "HTTP/1.1 $code ${if (code == 200) "OK" else "Error"}\r\n" +
            "Content-Type: application/json; charset=utf-8\r\n" +
            "Content-Length: ${b.size}\r\n" +
            "Connection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.UTF_8)); out.write(b); out.flush()
    }
}
