package com.zennero.app.data

import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object FirebaseManager {
    // Cloud calls and polls run here, off the caller's thread; a few threads so one slow poll
    // (3 s timeout) doesn't hold up the others.
    private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(4) { r ->
        Thread(r, "rpos-cloud").apply { isDaemon = true }
    }
    private val pollers = mutableListOf<ScheduledFuture<*>>()
    /** The trial licence being written: the licence poll reads after it, so a new store is never found without one. */
    @Volatile private var trialWrite: java.util.concurrent.Future<*>? = null

    private fun safeKey(email: String): String = email.trim().replace(".", "_")

    fun useCredentials(storeEmail: String, password: String, branchLoginId: String) {
        CloudSession.storeKey = if (storeEmail.isBlank()) "" else safeKey(storeEmail)
        CloudSession.password = password.trim()
        CloudSession.branchLoginKey =
            if (branchLoginId.isBlank()) "" else branchKey(branchLoginId)
    }

    private fun send(path: String, method: String, body: String? = null): Pair<Int, String?> {
        // Only user-data nodes need member access; the rest stay callable without it.
        if (needsMember(path)) CloudSession.ensureMember()
        // A write to this path makes any cached GET for it (or anything nested under or above it)
        // stale — drop the ETag so the next poll doesn't answer 304 with nothing copied.
        if (method != "GET") {
            etags.keys.removeAll { it == path || it.startsWith("$path/") || path.startsWith("$it/") }
        }
        return CloudSession.request(path, method, body, CloudSession.token())
    }

    private fun needsMember(path: String) =
        (path.startsWith("stores/") && !path.contains("/members/")) ||
            path.startsWith("licenses/") || path.startsWith("qr/") ||
            path.startsWith("health/") || path.startsWith("payRequests/")

    // ETag polling: each GET re-sends the last ETag and only copies the JSON on a real change
    // (304 otherwise).
    private val etags = java.util.concurrent.ConcurrentHashMap<String, String>()
    // Every ETAG_FULL_EVERY-th poll of a path skips the ETag and asks for a full response.
    private val etagPolls = java.util.concurrent.ConcurrentHashMap<String, Int>()
    private const val ETAG_FULL_EVERY = 15

    private fun getIfChanged(path: String): Pair<Int, String?> {
        if (needsMember(path)) CloudSession.ensureMember()
        val tick = etagPolls.merge(path, 1) { a, b -> a + b } ?: 1
        val known = if (tick % ETAG_FULL_EVERY == 0) null else etags[path]
        val (code, body, tag) = CloudSession.getConditional(path, CloudSession.token(), known)
        if (code == 200) if (tag != null) etags[path] = tag else etags.remove(path)
        else if (code != 304) etags.remove(path) // can't trust this entry's ETag any more
        return code to body
    }

    private fun put(path: String, body: String): Boolean = send(path, "PUT", body).first == 200

    // Durable write: stored in the on-disk outbox and replayed by a single worker thread until
    // the cloud answers it. The callback (if any) is told whether the write landed
    // (false = abandoned or superseded).
    private fun queuePut(path: String, body: String, onDone: ((Boolean) -> Unit)? = null) =
        Outbox.enqueue(path, body, onDone)

    private fun queueDelete(path: String) = Outbox.enqueue(path, null)

    /** Starts the outbox so writes still pending from a previous run are retried. */
    fun resumePendingWrites() = Outbox.resume()

    private fun get(path: String): String? = send(path, "GET").second

    private fun getString(path: String): String? =
        get(path)?.let { body -> runCatching { JSONTokener(body).nextValue() as? String }.getOrNull() }

    private fun children(value: Any): List<JSONObject> = when (value) {
        is JSONArray -> (0 until value.length()).mapNotNull { idx -> value.optJSONObject(idx) }
        is JSONObject -> value.keys().asSequence().mapNotNull { key -> value.optJSONObject(key) }.toList()
        else -> emptyList()
    }

    /** Fetches a member ID token on the background executor; delivers null on failure. */
    fun backupToken(onResult: (String?) -> Unit) {
        executor.submit {
            val token = try {
                CloudSession.ensureMember()
                CloudSession.token()
            } catch (e: Exception) {
                null
            }
            onResult(token)
        }
    }

    @Synchronized
    fun stopListening() {
        pollers.forEach { it.cancel(false) }
        pollers.clear()
        etags.clear()
        etagPolls.clear()
    }

    @Synchronized
    private fun poll(periodSeconds: Long, task: () -> Unit) {
        pollers += executor.scheduleWithFixedDelay({
            try {
                task()
            } catch (e: Exception) {
                // one failed poll mustn't kill the schedule forever
            }
        }, 0, periodSeconds, TimeUnit.SECONDS)
    }

    fun saveStoreConfig(email: String, restaurantName: String, branchName: String, pin: String, password: String) {
        val json = JSONObject()
            .put("email", email.trim())
            .put("restaurantName", restaurantName)
            .put("branchName", branchName)
            .put("pin", pin)
            .put("password", password.trim())
        executor.submit {
            try {
                put("stores/${safeKey(email)}/config", json.toString())
                CloudSession.join(safeKey(email), password, "") // cloud identity for what we just wrote
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun verifyStoreLogin(email: String, passwordInput: String, onResult: (Boolean, Map<String, String>?) -> Unit) {
        executor.submit {
            val key = safeKey(email)
            val password = passwordInput.trim()
            val ok = try {
                val token = CloudSession.token()
                // Compare against the password stored in the cloud rather than a local copy.
                val (code, body) = CloudSession.request("stores/$key/config/password", "GET", null, token)
                when (code) {
                    200 -> {
                        val stored = body?.let { runCatching { JSONTokener(it).nextValue() as? String }.getOrNull() } ?: ""
                        val match = stored.isNotBlank() && stored.trim() == password
                        if (match) CloudSession.join(key, password, "")
                        match
                    }
                    // Password node not readable: sign in by joining with the password instead.
                    401, 403 ->
                        token != null && CloudSession.join(key, password, "")
                    else -> false // any other status (500, …) must NOT sign anyone in
                }
            } catch (e: Exception) {
                false
            }
            if (ok) onResult(true, mapOf(
                "email" to email.trim(),
                "restaurantName" to (getString("stores/$key/config/restaurantName") ?: ""),
                "branchName" to (getString("stores/$key/config/branchName") ?: ""),
                "pin" to (getString("stores/$key/config/pin") ?: ""),
                "password" to password
            ))
            else onResult(false, null)
        }
    }

    // ── Branch logins ────────────────────────────────────────────────────────────────
    // Branch logins live at branchLogins/<key>, keyed by the lower-cased login id. The record
    // carries the parent store email, the branch and its credentials, so login needs only the
    // id and password.

    private fun branchKey(loginId: String): String =
        loginId.trim().lowercase().replace(Regex("[.#\$\\[\\]/]"), "_")

    fun pushBranchLogin(branch: Branch, storeEmail: String, restaurantName: String) {
        val json = JSONObject()
            .put("storeEmail", storeEmail.trim())
            .put("restaurantName", restaurantName)
            .put("branchId", branch.id)
            .put("branchName", branch.name)
            .put("password", branch.password)
            .put("pin", branch.pin)
            .put("nameAr", branch.nameAr)
        // Queued so a login created while offline still reaches the cloud.
        queuePut("branchLogins/${branchKey(branch.loginId)}", json.toString())
    }

    /** Queues deletion of a branch login. */
    fun removeBranchLogin(loginId: String) =
        queueDelete("branchLogins/${branchKey(loginId)}")

    /** Authenticates a branch login and delivers the session fields (store, branch, PIN),
     *  or (false, null) on any failure — unknown id, wrong password, cloud unreachable. */
    fun verifyBranchLogin(loginId: String, passwordInput: String, onResult: (Boolean, Map<String, String>?) -> Unit) {
        executor.submit {
            val key = branchKey(loginId)
            val password = passwordInput.trim()
            val ok = try {
                // Same server-side check as verifyStoreLogin: compare against the stored
                // password on the cloud instead of a value this device downloaded.
                val token = CloudSession.token()
                val (code, body) = CloudSession.request("branchLogins/$key/password", "GET", null, token)
                val storeEmail = getString("branchLogins/$key/storeEmail") ?: ""
                // Bind the cloud identity to the parent store, not this login node.
                if (storeEmail.isBlank()) false
                else when (code) {
                    200 -> {
                        val stored = body?.let { runCatching { JSONTokener(it).nextValue() as? String }.getOrNull() } ?: ""
                        val match = stored.isNotBlank() && stored.trim() == password
                        if (match) CloudSession.join(safeKey(storeEmail), password, key)
                        match
                    }
                    401, 403 ->
                        token != null && CloudSession.join(safeKey(storeEmail), password, key)
                    else -> false
                }
            } catch (e: Exception) {
                false
            }
            if (ok) onResult(true, mapOf(
                "storeEmail" to (getString("branchLogins/$key/storeEmail") ?: ""),
                "restaurantName" to (getString("branchLogins/$key/restaurantName") ?: ""),
                "branchId" to (getString("branchLogins/$key/branchId") ?: ""),
                "branchName" to (getString("branchLogins/$key/branchName") ?: ""),
                "pin" to (getString("branchLogins/$key/pin") ?: ""),
                "password" to password
            ))
            else onResult(false, null)
        }
    }

    fun pushSettings(email: String, settings: Map<String, String>) {
        if (email.isBlank()) return
        // Queued so an edit made on a flaky connection isn't lost.
        val json = JSONObject().apply { settings.forEach { (key, value) -> put(key, value) } }
        queuePut("stores/${safeKey(email)}/settings", json.toString())
    }

    fun listenForSettings(email: String, onSettingsUpdated: (Map<String, String>) -> Unit) {
        if (email.isBlank()) return
        val path = "stores/${safeKey(email)}/settings"
        poll(5) {
            if (Outbox.hasPending(path)) return@poll // don't paint a local edit with the stale echo
            val (code, body) = getIfChanged(path)
            if (code == 200 && !Outbox.hasPending(path)) onSettingsUpdated(body?.let { json -> JSONObject(json).let { obj -> obj.keys().asSequence().associateWith { obj.optString(it) } } } ?: emptyMap())
        }
    }

    fun pushOrder(email: String, order: OrderRecord) {
        if (email.isBlank()) return
        val cleanId = order.id.replace("#", "") // '#' can't be part of the cloud path
        // Durable: the outbox keeps only the newest version per order path until it lands.
        queuePut("stores/${safeKey(email)}/orders/$cleanId", LocalPosStorage.orderToJson(order).toString())
    }

    /** Queues one note into the store's notice inbox, one write per note. */
    fun pushNotice(
        email: String,
        id: String,
        text: String,
        branchId: String,
        branchName: String,
        from: String
    ) {
        if (email.isBlank()) return
        val data = JSONObject()
            .put("id", id)
            .put("text", text.take(500)) // bounded
            .put("branchId", branchId)
            .put("branchName", branchName)
            .put("from", from)
            .put("createdAt", System.currentTimeMillis())
            .put("read", false)
        queuePut("stores/${safeKey(email)}/notices/$id", data.toString())
    }

    /** Queues a call to one branch at `stores/<email>/tableStatus/calls_<branchKey>/<id>`. */
    fun pushCall(email: String, branchKey: String, id: String, toId: String, toName: String, from: String) {
        if (email.isBlank()) return
        val data = JSONObject().put("to", toId).put("toName", toName.take(60)).put("from", from.take(60)).put("at", System.currentTimeMillis())
        queuePut("stores/${safeKey(email)}/tableStatus/calls_$branchKey/$id", data.toString())
    }

    /** Removes a call. */
    fun removeCall(email: String, branchKey: String, id: String) {
        if (email.isBlank()) return
        queueDelete("stores/${safeKey(email)}/tableStatus/calls_$branchKey/$id")
    }

    /** Polls this branch's call slot. */
    fun listenForCalls(email: String, branchKey: String, onUpdate: (List<CallRecord>) -> Unit) {
        if (email.isBlank()) return
        val path = "stores/${safeKey(email)}/tableStatus/calls_$branchKey"
        poll(3) {
            val (code, body) = getIfChanged(path) // etag-cached poll → a 304 costs nothing
            if (code != 200) return@poll
            val root = if (body == null || body.trim() == "null") JSONObject() else JSONObject(body)
            val calls = root.keys().asSequence().mapNotNull { id ->
                val c = root.optJSONObject(id) ?: return@mapNotNull null
                CallRecord(id, c.optString("to"), c.optString("toName"), c.optString("from"), c.optLong("at"))
            }.toList()
            onUpdate(calls)
        }
    }

    /** Queues (or, for a null [h], deletes) one cash handover. */
    fun pushHandover(email: String, id: String, h: CashHandover?) {
        if (email.isBlank()) return
        val path = "stores/${safeKey(email)}/handovers/$id"
        if (h == null) queueDelete(path) else queuePut(path, HandoverCodec.toJson(h).toString())
    }

    /** Polls the whole handovers node. */
    fun listenForHandovers(email: String, onUpdate: (List<CashHandover>) -> Unit) {
        if (email.isBlank()) return
        val path = "stores/${safeKey(email)}/handovers"
        poll(5) {
            if (Outbox.hasPending(path)) return@poll // never paint the stale echo over an unsent write
            val (code, body) = getIfChanged(path)
            if (code != 200) return@poll
            if (Outbox.hasPending(path)) return@poll
            val value = if (body == null || body.trim() == "null") null else JSONTokener(body).nextValue()
            onUpdate(value?.let { children(it).mapNotNull(HandoverCodec::fromJson) } ?: emptyList())
        }
    }

    /**
     * Writes a `_reset` marker to the store's orders node and, when [deleteOrders] is set,
     * deletes every order in the same PATCH, so the server applies both or neither.
     * Pending outbox writes for the orders are dropped first so none can resurrect an order.
     */
    fun wipeOrders(
        email: String,
        resetAt: Long,
        what: String,
        deleteOrders: Boolean,
        onDone: (Boolean) -> Unit
    ) {
        if (email.isBlank()) { onDone(false); return }
        val path = "stores/${safeKey(email)}/orders"
        executor.submit {
            val ok = try {
                val (getCode, getBody) = send(path, "GET")
                if (getCode != 200) false
                else {
                    val patch = JSONObject()
                    if (deleteOrders && getBody != null) {
                        runCatching { JSONObject(getBody) }.getOrNull()
                            ?.keys()?.forEach { patch.put(it, JSONObject.NULL) }
                    }
                    patch.put("_reset", JSONObject().put("resetAt", resetAt).put("what", what))
                    if (deleteOrders) Outbox.drop(path) // before the reset is issued, never after
                    // PATCH body must be an object keyed by relative paths; NULL values delete.
                    send(path, "PATCH", patch.toString()).first == 200
                }
            } catch (e: Exception) {
                false
            }
            onDone(ok)
        }
    }

    /** Permanently removes an entire child node, without needing to know its ids. */
    fun removeStoreNode(email: String, node: String, onDone: (Boolean) -> Unit = {}) {
        if (email.isBlank()) { onDone(false); return }
        val path = "stores/${safeKey(email)}/$node"
        executor.submit {
            Outbox.drop(path) // so a queued write can't do it again later
            val ok = try {
                send(path, "DELETE").first == 200
            } catch (e: Exception) {
                false
            }
            onDone(ok)
        }
    }

    /** Cancels any order writes still queued for this store. */
    fun dropPendingOrders(email: String) {
        if (email.isBlank()) return
        Outbox.drop("stores/${safeKey(email)}/orders")
    }

    fun listenForOrders(email: String, onOrdersUpdated: (List<OrderRecord>) -> Unit, onReset: (Long, String) -> Unit = { _, _ -> }) {
        if (email.isBlank()) return
        val path = "stores/${safeKey(email)}/orders"
        poll(2) {
            val (code, body) = getIfChanged(path)
            if (code != 200) return@poll
            if (body == null) return@poll
            val value = if (body.trim() == "null") null else JSONTokener(body).nextValue()
            // A `_reset` marker written by wipeOrders announces a reset to every device.
            if (value is JSONObject) {
                value.optJSONObject("_reset")?.let { reset ->
                    val at = reset.optLong("resetAt")
                    if (at > 0) onReset(at, reset.optString("what"))
                }
            }
            onOrdersUpdated((if (value == null) emptyList() else children(value).mapNotNull(LocalPosStorage::orderFromJson)).reversed())
        }
    }

    fun listenForLicense(email: String, onUpdate: (Map<String, String>?) -> Unit) {
        if (email.isBlank()) return
        val path = "licenses/${safeKey(email)}"
        poll(60) {
            trialWrite?.get()
            val (code, body) = send(path, "GET")
            if (code != 200) return@poll
            onUpdate(body?.let { json -> JSONObject(json).let { obj -> obj.keys().asSequence().associateWith { obj.opt(it).toString() } } })
        }
    }

    fun createTrialLicense(email: String, restaurantName: String, expiresAt: Long) {
        if (email.isBlank()) return
        val license = JSONObject()
            .put("email", email.trim())
            .put("restaurantName", restaurantName)
            .put("active", true)
            .put("plan", "trial")
            .put("expiresAt", expiresAt)
            .put("createdAt", JSONObject().put(".sv", "timestamp"))
        trialWrite = executor.submit {
            try {
                send("licenses/${safeKey(email)}", "PUT", license.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** Whether the store already has a licence node (trial or paid); null when the cloud can't be asked. Blocking. */
    fun licenseExists(email: String): Boolean? = try {
        val (code, body) = send("licenses/${safeKey(email)}", "GET")
        if (code == 200) body != null else null
    } catch (e: Exception) {
        null
    }

    fun touchLicense(email: String) {
        if (email.isBlank()) return
        executor.submit {
            try {
                send("licenses/${safeKey(email)}/lastSeenAt", "PUT", """{".sv":"timestamp"}""")
            } catch (e: Exception) {
            }
            try {
                send("licenses/${safeKey(email)}/appVersion", "PUT", JSONObject.quote("1.0.126"))
            } catch (e: Exception) {
            }
        }
    }

    /** Writes this device's health report to its own `health/<storeKey>/<uid>` slot. */
    fun pushDeviceHealth(email: String, report: JSONObject) {
        if (email.isBlank()) return
        executor.submit {
            try {
                if (CloudSession.token() == null) return@submit
                val uid = CloudSession.uid
                if (uid.isNullOrBlank()) return@submit
                val withTime = JSONObject(report.toString())
                    .put("lastSeenAt", JSONObject().put(".sv", "timestamp"))
                send("health/${safeKey(email)}/$uid", "PUT", withTime.toString())
            } catch (e: Exception) {
            }
        }
    }

    // ── HR sync ──────────────────────────────────────────────────────────────────────

    /** Polls `stores/<storeKey>/hr/devices`; delivers null when the node is empty. */
    fun listenForHrDevices(email: String, onUpdate: (JSONObject?) -> Unit) {
        if (email.isBlank()) return
        val path = "stores/${safeKey(email)}/hr/devices"
        poll(30) {
            val (code, body) = send(path, "GET")
            if (code != 200) return@poll
            onUpdate(body?.takeIf { it != "null" }?.let(::JSONObject))
        }
    }

    /** Queues one attendance event at `hr/attendance/<day>/<key>` — the same key overwrites
     *  rather than duplicates. */
    fun pushAttendance(email: String, day: String, key: String, event: JSONObject) {
        if (email.isBlank()) return
        queuePut("stores/${safeKey(email)}/hr/attendance/$day/$key", event.toString())
    }

    /** Queues the employee's device number at `hr/employees/<employeeId>/deviceNo`. */
    fun pushEmployeeTerminalNo(email: String, employeeId: String, terminalNo: String) {
        if (email.isBlank() || employeeId.isBlank()) return
        queuePut("stores/${safeKey(email)}/hr/employees/$employeeId/deviceNo",
            JSONObject.quote(terminalNo))
    }

    /** Writes this device's bridge entry to its own `hr/bridges/<uid>` slot. */
    fun reportHrBridge(email: String, name: String, version: String, branchId: String) {
        if (email.isBlank()) return
        executor.submit {
            try {
                if (CloudSession.token() == null) return@submit
                val uid = CloudSession.uid
                if (uid.isNullOrBlank()) return@submit
                val body = JSONObject()
                    .put("name", name.take(40))
                    .put("version", version)
                    .put("branchId", branchId)
                    .put("at", JSONObject().put(".sv", "timestamp"))
                send("stores/${safeKey(email)}/hr/bridges/$uid", "PUT", body.toString())
            } catch (e: Exception) {
            }
        }
    }

    /** Queues one HR device's status report. */
    fun reportHrDeviceStatus(
        email: String, deviceId: String, ok: Boolean, message: String,
        lastEventAt: Long
    ) {
        if (email.isBlank()) return
        val body = JSONObject()
            .put("ok", ok)
            .put("message", message.take(160))
            .put("lastEventAt", lastEventAt)
            .put("at", JSONObject().put(".sv", "timestamp"))
        queuePut("stores/${safeKey(email)}/hr/devices/$deviceId/status", body.toString())
    }

    // ── In-app payment requests ──────────────────────────────────────────────────────

    /** One-off read — never a listener. */
    fun fetchSupportPhone(onResult: (String?) -> Unit) {
        executor.submit {
            onResult(try {
                getString("platform/supportPhone")
            } catch (e: Exception) {
                null
            })
        }
    }

    /** Writes one pay request at `payRequests/<storeKey>/<id>`; the same [id] overwrites itself. */
    fun sendPayRequest(email: String, id: String, request: JSONObject, onDone: (Boolean) -> Unit) {
        if (email.isBlank()) { onDone(false); return }
        executor.submit {
            val ok = try {
                val body = JSONObject(request.toString()).put("createdAt", JSONObject().put(".sv", "timestamp"))
                send("payRequests/${safeKey(email)}/$id", "PUT", body.toString()).first == 200
            } catch (e: Exception) {
                false
            }
            onDone(ok)
        }
    }

    /** Reads `payRequests/<storeKey>` once; delivers null on failure. */
    fun fetchPayRequests(email: String, onResult: (JSONObject?) -> Unit) {
        if (email.isBlank()) return
        executor.submit {
            val result = try {
                val (code, body) = send("payRequests/${safeKey(email)}", "GET")
                when {
                    code != 200 -> null
                    body == null -> null
                    else -> (JSONTokener(body).nextValue() as? JSONObject) ?: JSONObject()
                }
            } catch (e: Exception) {
                null
            }
            onResult(result)
        }
    }

    /** One-off read of a `platform/<name>` node — never a listener. */
    fun fetchPlatformJson(name: String, onResult: (JSONObject?) -> Unit) {
        executor.submit {
            onResult(try {
                val body = get("platform/$name")
                if (body != null) JSONTokener(body).nextValue() as? JSONObject ?: JSONObject() else null
            } catch (e: Exception) {
                null
            })
        }
    }

    // ── QR menu: mirrors the store's menu to qr/{qrId}/menu. ──

    fun publishQrMenu(email: String, qrId: String, menu: JSONObject) {
        if (email.isBlank() || qrId.isBlank()) return
        val body = JSONObject(menu.toString()).put("updatedAt", JSONObject().put(".sv", "timestamp")).toString()
        // Queued: the public menu must not silently stop updating on a flaky connection.
        queuePut("qr/$qrId/store", JSONObject.quote(safeKey(email)))
        queuePut("qr/$qrId/menu", body)
    }

    /** Polls [branchKey]'s table requests under the QR node. */
    fun listenForTableRequests(qrId: String, branchKey: String, onUpdate: (JSONObject?) -> Unit) {
        if (qrId.isBlank()) return
        val path = "qr/$qrId/requests/$branchKey"
        poll(3) {
            val (code, body) = send(path, "GET")
            if (code != 200) return@poll
            val root = body?.let { JSONObject(it) }
            // A local change not yet confirmed by the cloud hides that request from this
            // snapshot — otherwise a stale poll would re-show it.
            root?.keys()?.asSequence()?.toList()?.forEach { id ->
                if (Outbox.hasPending("$path/$id")) root.remove(id)
            }
            onUpdate(root)
        }
    }

    fun setTableRequestStatus(qrId: String, branchKey: String, requestId: String, status: String) {
        if (qrId.isBlank()) return
        queuePut(
            "qr/$qrId/requests/$branchKey/$requestId/status",
            JSONObject.quote(status)
        )
    }

    /** Writes each field of a table request. Numbers stay numeric in the JSON; everything
     *  else is written as a quoted string. */
    fun updateTableRequest(qrId: String, branchKey: String, requestId: String, fields: Map<String, Any>) {
        if (qrId.isBlank()) return
        fields.forEach { (key, value) ->
            val body = when (value) {
                is Number -> value.toString()          // real JSON number, not a quoted string
                else -> JSONObject.quote(value.toString())
            }
            queuePut("qr/$qrId/requests/$branchKey/$requestId/$key", body)
        }
    }

    /** Records why a table request was cancelled; [text] is clamped to 280 chars. */
    fun setTableRequestCancelled(qrId: String, branchKey: String, requestId: String, text: String) {
        if (qrId.isBlank()) return
        queuePut(
            "qr/$qrId/requests/$branchKey/$requestId/cancelled",
            JSONObject.quote(text.take(280)),
        )
    }

    /** Queues a DELETE of a table request node. */
    fun deleteTableRequest(qrId: String, branchKey: String, requestId: String) {
        if (qrId.isBlank()) return
        queueDelete("qr/$qrId/requests/$branchKey/$requestId")
    }

    /** Pushes ONE table's state — not a whole-map push, so a tablet never overwrites other
     *  tables' nodes with its own view of them. */
    fun pushTableStatus(email: String, branchKey: String, tableId: String, status: String, since: Long) {
        if (email.isBlank()) return
        val json = JSONObject().put("status", status).put("since", since).toString()
        queuePut("stores/${safeKey(email)}/tableStatus/$branchKey/$tableId", json) {
            lastTablePushDoneAt = System.currentTimeMillis()
        }
    }

    @Volatile
    private var lastTablePushDoneAt = 0L // a poll whose GET started before our write landed would undo it

    /** Cross-device tableId -> status/since map, polled for one branch. */
    fun listenForTableStatus(email: String, branchKey: String, onUpdate: (Map<String, Pair<String, Long>>) -> Unit) {
        if (email.isBlank()) return
        val path = "stores/${safeKey(email)}/tableStatus/$branchKey"
        poll(3) {
            val startedAt = System.currentTimeMillis()
            val (code, body) = getIfChanged(path)
            if (code != 200) return@poll
            // Skip a response whose GET started before our last table write landed.
            if (lastTablePushDoneAt >= startedAt) return@poll
            val root = if (body == null) JSONObject() else JSONObject(body)
            val out = mutableMapOf<String, Pair<String, Long>>()
            root.keys().forEach { tableId ->
                if (Outbox.hasPending("$path/$tableId")) return@forEach // never paint a stale echo over it
                val entry = root.optJSONObject(tableId) ?: return@forEach
                val status = entry.optString("status")
                if (status.isNotBlank()) out[tableId] = status to entry.optLong("since")
            }
            onUpdate(out)
        }
    }

    fun pushCatalog(email: String, categories: List<Category>, menuItems: List<MenuItem>, tables: List<RestaurantTable>, onDone: (Boolean) -> Unit = {}) {
        if (email.isBlank()) return
        val catJson = JSONArray().apply {
            categories.forEach { c -> put(JSONObject().put("id", c.id).put("name", c.name).put("iconName", c.iconName).put("colorHex", c.colorHex).put("nameAr", c.nameAr).put("subs", c.subCategories.joinToString("|"))) }
        }
        val itemJson = JSONArray().apply {
            menuItems.forEach { i -> put(JSONObject().put("id", i.id).put("name", i.name).put("categoryId", i.categoryId).put("price", i.price).put("isVeg", i.isVeg).put("isChefSpecial", i.isChefSpecial).put("description", i.description).put("imageCategory", i.imageCategory).put("nameAr", i.nameAr).put("priceSmall", i.priceSmall).put("priceMedium", i.priceMedium).put("priceLarge", i.priceLarge).put("trackStock", i.trackStock).put("stock", i.stock).put("lowStockAt", i.lowStockAt).put("subCategory", i.subCategory)) }
        }
        val tableJson = JSONArray().apply {
            tables.forEach { t -> put(JSONObject().put("id", t.id).put("number", t.number).put("name", t.name).put("capacity", t.capacity).put("status", t.status.name).put("occupiedDurationMinutes", t.occupiedDurationMinutes).put("waiterName", t.waiterName).put("branchId", t.branchId)) }
        }
        val body = JSONObject().put("categories", catJson).put("menuItems", itemJson).put("tables", tableJson).toString()
        // Queued durably; the completion time lets listenForCatalog ignore reads older than this push.
        queuePut("stores/${safeKey(email)}/catalog", body) { ok ->
            lastCatalogPushDoneAt = System.currentTimeMillis()
            onDone(ok)
        }
        shareItemNames(menuItems)
    }

    // ── Shared item names ─────────────────────────────────────────────────────────
    // Menu item names from every store are pooled under one global node.

    private const val CATALOG_NODE = "itemNames"
    @Volatile private var sharedNamesCache: List<SharedItemName>? = null
    private val sharedNamesSent = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    data class SharedItemName(val name: String, val nameAr: String)

    /** Trims the name and collapses runs of whitespace. */
    private fun cleanItemName(name: String): String = name.trim().replace(Regex("\\s+"), " ")

    /** The node key: Firebase keys may not contain `. $ # [ ] /`, and names are free text. */
    private fun itemNameKey(name: String): String =
        name.lowercase().replace(Regex("[.#\$\\[\\]/]"), "")

    private fun shareItemNames(menuItems: List<MenuItem>) {
        // Only names that are NEW since this device last contributed are written — a tablet
        // must not re-upload unchanged names on every catalog save.
        val fresh = JSONObject()
        val pending = mutableListOf<String>()
        for (item in menuItems) {
            val name = cleanItemName(item.name)
            val key = itemNameKey(name)
            if (key.isBlank() || name.length !in 2..60) continue
            val nameAr = cleanItemName(item.nameAr).take(60)
            val signature = "$key|$nameAr"
            if (signature in sharedNamesSent || signature in pending) continue
            pending += signature
            // PATCH so concurrent stores merge their names instead of overwriting each other.
            fresh.put("$key/name", name)
            if (nameAr.isNotBlank()) fresh.put("$key/nameAr", nameAr)
        }
        if (fresh.length() == 0) return
        executor.submit {
            try {
                if (send(CATALOG_NODE, "PATCH", fresh.toString()).first == 200) {
                    sharedNamesSent.addAll(pending)
                    sharedNamesCache = null // the pool changed — the next read re-fetches it
                }
            } catch (e: Exception) {
            }
        }
    }

    /** Pulls the whole shared name pool once and caches it. */
    fun fetchSharedItemNames(onResult: (List<SharedItemName>) -> Unit) {
        sharedNamesCache?.let { onResult(it); return }
        executor.submit {
            val names: List<SharedItemName>? = try {
                val (code, body) = send(CATALOG_NODE, "GET")
                if (code != 200) null // don't cache a failure — retry next time
                else if (body == null) emptyList()
                else {
                    val root = JSONObject(body)
                    root.keys().asSequence().mapNotNull { key ->
                        val node = root.optJSONObject(key) ?: return@mapNotNull null
                        val name = node.optString("name")
                        if (name.isBlank()) null else SharedItemName(name, node.optString("nameAr"))
                    }.toList()
                }
            } catch (e: Exception) {
                null
            }
            if (names != null) sharedNamesCache = names
            onResult(names ?: emptyList())
        }
    }

    // Epoch-millis of the last completed catalog push — a poll whose GET started before this
    // instant may predate the push, and applying it would repaint the old menu over the new one.
    @Volatile
    private var lastCatalogPushDoneAt = 0L

    fun listenForCatalog(email: String, onCatalogUpdated: (List<Category>, List<MenuItem>, List<RestaurantTable>) -> Unit) {
        if (email.isBlank()) return
        val path = "stores/${safeKey(email)}/catalog"
        poll(4) {
            val startedAt = System.currentTimeMillis()
            if (Outbox.hasPending(path)) return@poll // a save the cloud has not seen cannot be echoed back
            val (code, body) = getIfChanged(path)   // etag-cached poll: a 304/no-change costs no body
            if (code != 200) return@poll
            val root = JSONObject(body ?: return@poll)
            // Apply only when nothing is pending for the catalog and the read started after the
            // last push landed.
            if (Outbox.hasPending(path)) return@poll
            if (lastCatalogPushDoneAt >= startedAt) return@poll
            val categories = children(root.opt("categories")).mapNotNull { category ->
                val id = category.optString("id")
                if (id.isBlank()) null else Category(id, category.optString("name"), category.optString("iconName", "Fastfood"), category.optLong("colorHex", 0xFF1E293BL), category.optString("nameAr"), subCategories = category.optString("subs").split("|").map { it.trim() }.filter { it.isNotEmpty() })
            }
            val menuItems = children(root.opt("menuItems")).mapNotNull { item ->
                val id = item.optString("id")
                if (id.isBlank()) null else MenuItem(id, item.optString("name"), item.optString("categoryId"), item.optDouble("price", 0.0), item.optBoolean("isVeg", false), item.optBoolean("isChefSpecial", false), item.optString("description"), item.optString("imageCategory", "rice"), item.optString("nameAr"), item.optDouble("priceSmall", 0.0), item.optDouble("priceMedium", 0.0), item.optDouble("priceLarge", 0.0), item.optBoolean("trackStock", false), item.optDouble("stock", 0.0).toInt(), item.optDouble("lowStockAt", 5.0).toInt(), item.optString("subCategory"))
            }
            val tables = children(root.opt("tables")).mapNotNull { table ->
                val id = table.optString("id")
                if (id.isBlank()) null else RestaurantTable(id, table.optInt("number", 1), table.optString("name"), table.optInt("capacity", 4), try { TableStatus.valueOf(table.optString("status", "AVAILABLE")) } catch (e: Exception) { TableStatus.AVAILABLE }, table.optInt("occupiedDurationMinutes", 0), waiterName = table.optString("waiterName", "Server Alex"), branchId = table.optString("branchId"))
            }
            if (categories.isNotEmpty() || menuItems.isNotEmpty() || tables.isNotEmpty()) {
                onCatalogUpdated(categories, menuItems, tables)
            }
        }
    }

    /**
     * Durable write queue persisted to a file under the app's data directory.
     *
     * One entry per path, NEWEST WINS: a newer write for the same path replaces the older one
     * instead of stacking behind it.
     *
     * Refusals below 500 (other than 401/403/429) are not retried — replaying a write the cloud
     * rejected just fails again.
     */
    private object Outbox {
        private class Op(
            val body: String?,                                   // null = delete
            var attempts: Int = 0,                               // failed retryable attempts so far
            val callbacks: MutableList<(Boolean) -> Unit> = mutableListOf()
        )

        private val lock = Object()
        private val queue = LinkedHashMap<String, Op>()     // path -> newest version of that write
        private val file: File
            get() = java.io.File(AppPaths.dataDir(".rpos_data"), "cloud_outbox.json")

        // Disk writes run on their own thread, never on the caller's or the drain loop.
        private val diskWriter = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
            Thread(r, "outbox-save").apply { isDaemon = true }
        }

        fun enqueue(path: String, body: String?, onDone: ((Boolean) -> Unit)? = null) {
            start()
            val stale: List<(Boolean) -> Unit>
            synchronized(lock) {
                val superseded = queue[path]
                stale = superseded?.callbacks?.toList().orEmpty() // cancelled before ever landing
                superseded?.callbacks?.clear()
                queue.remove(path) // re-insert at the tail
                val op = Op(body)
                if (onDone != null) op.callbacks += onDone
                queue[path] = op
                save()
                lock.notifyAll()
            }
            // A superseded write is reported as not landed — outside the lock.
            stale.forEach { runCatching { it(false) } }
        }

        /**
         * True while ANY pending write targets [prefix] or something beneath it.
         *
         * Listeners consult this before applying a poll: cloud data lags a write that the
         * outbox has not yet confirmed, so painting a lagging snapshot would revert the change.
         */
        fun hasPending(prefix: String): Boolean = synchronized(lock) {
            queue.keys.any { it == prefix || it.startsWith("$prefix/") }
        }

        /** Forgets every pending write under [prefix] WITHOUT confirming it — the caller has
         *  just decided that data must not survive, and a queued write would resurrect it. */
        fun drop(prefix: String) {
            synchronized(lock) {
                if (queue.keys.removeAll { it == prefix || it.startsWith("$prefix/") }) save()
            }
        }

        private fun save() {
            try {
                // Serialise on the calling thread (callers hold the lock, so this is consistent),
                // then hand the string off to [diskWriter].
                val arr = JSONArray()
                queue.forEach { (path, op) ->
                    arr.put(JSONObject().put("path", path).put("body", op.body ?: JSONObject.NULL))
                }
                val text = arr.toString()
                diskWriter.execute {
                    try {
                        val tmp = File(file.parentFile, "cloud_outbox.json.tmp")
                        tmp.writeText(text)
                        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun load() {
            try {
                if (!file.exists()) return
                val arr = JSONArray(file.readText())
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val path = o.optString("path")
                    if (path.isBlank()) continue
                    queue[path] = Op(if (o.isNull("body")) null else o.optString("body"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @Volatile
        private var started = false

        @Synchronized
        private fun start() {
            if (started) return
            started = true
            synchronized(lock) { load() }
            Thread(::run, "rpos-cloud-outbox").apply { isDaemon = true }.start()
        }

        /** Starts the worker; writes that survived the previous run are retried first. */
        fun resume() = start()

        private fun finish(path: String, op: Op, ok: Boolean) {
            synchronized(lock) {
                // Only drop OUR record. If a newer write for the same path arrived meanwhile it is
                // a different Op and must not be confirmed by this result.
                if (queue[path] === op) { queue.remove(path); save() }
            }
            op.callbacks.forEach { runCatching { it(ok) } }
        }

        private fun run() {
            while (true) {
                // Wait for work, but wake up periodically anyway, then send the OLDEST entry —
                // order is preserved.
                val head = synchronized(lock) {
                    if (queue.isEmpty()) lock.wait(30_000)
                    queue.entries.firstOrNull()?.let { it.key to it.value }
                } ?: continue
                val (path, op) = head

                val code = try {
                    if (op.body == null) send(path, "DELETE").first
                    else send(path, "PUT", op.body).first
                } catch (e: Exception) {
                    0 // treat a throw as a transient network failure
                }

                when {
                    code == 200 -> finish(path, op, true)
                    code == 0 -> Thread.sleep(10_000) // no network
                    code < 500 && code != 401 && code != 403 && code != 429 ->
                        finish(path, op, false) // refused; retrying cannot succeed
                    else -> {
                        // 5xx / 401 / 403 / 429: retry, bounded, and never hot-loop on it.
                        op.attempts++
                        if (op.attempts >= 20) {
                            finish(path, op, false)
                        } else {
                            // Rotate it behind newer work so one bad path cannot starve the queue.
                            synchronized(lock) {
                                if (queue[path] === op) { queue.remove(path); queue[path] = op }
                            }
                            Thread.sleep(2_000)
                        }
                    }
                }
            }
        }
    }
}
