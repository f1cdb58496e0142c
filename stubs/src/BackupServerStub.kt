/*
 * Stands in for the backup server at serverBase (the .php endpoints of server.example/rpos-api/) that
 * data/ServerBackup, ItemPhotoSync and 002 data/RecordSync post to: backup.php, catalog.php,
 * orders.php (list, wipe, missing), restore.php, records.php and item-photos.php.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps what each store sends in [dir]/<store>/store.json (item photos beside it in photos/)
 * and answers reads, restores and wipes from it. Every request is a JSON POST carrying
 * "store" and "token"; every answer carries "ok" and, on failure, "error".
 */
internal class BackupServerStub(private val dir: File) {

    fun handle(ex: HttpExchange) {
        val req = runCatching { JSONObject(ex.bodyText()) }.getOrNull()
            ?: return ex.reply(400, fail("Bad request"))
        val store = safeName(req.optString("store")) ?: return ex.reply(400, fail("No store given"))
        if (req.optString("token").isBlank()) return ex.reply(401, fail("Not signed in"))
        val folder = File(dir, store)
        synchronized(this) {
            val state = File(folder, "store.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) }
            if (state == null && ex.subPath() == "restore.php") return ex.reply(404, fail("No backup for this store"))
            val st = state ?: JSONObject()
            val before = st.toString()
            // Strictly rising, so a write never shares its time with an earlier list's "now".
            val now = maxOf(System.currentTimeMillis(), lastNow + 1).also { lastNow = it }
            val (code, reply) = when (ex.subPath()) {
                "backup.php" -> backup(st, req, now)
                "catalog.php" -> catalog(st, req)
                "orders.php" -> orders(st, req, now)
                "restore.php" -> 200 to ok().put("catalog", st.optJSONObject("catalog") ?: JSONObject())
                    .put("settings", st.optJSONObject("settings") ?: JSONObject())
                    .put("orders", JSONArray(st.obj("orders").values().map { it.optJSONObject("order") }))
                "records.php" -> records(st, req, now)
                "item-photos.php" -> photos(st, req, File(folder, "photos"))
                else -> 404 to JSONObject().put("ok", false).put("error", "Unknown endpoint")
            }
            if (code == 200 && st.toString() != before) {
                folder.mkdirs()
                File(folder, "store.json").writeText(st.toString())
            }
            ex.reply(code, reply.toString())
        }
    }

    private var lastNow = 0L

    private fun ok() = JSONObject().put("ok", true)

    private fun fail(error: String) = JSONObject().put("ok", false).put("error", error).toString()

    /** The object held under [name] in the store's state, made on first use. */
    private fun JSONObject.map(name: String): JSONObject =
        optJSONObject(name) ?: JSONObject().also { put(name, it) }

    private fun JSONObject.obj(name: String): JSONObject = optJSONObject(name) ?: JSONObject()

    private fun JSONObject.values(): List<JSONObject> = keySet().mapNotNull { optJSONObject(it) }

    private fun backup(st: JSONObject, req: JSONObject, now: Long): Pair<Int, JSONObject> {
        val reply = ok()
        req.optJSONObject("catalog")?.let { catalog ->
            // A catalog holding nothing is not stored, so it can't replace a real one.
            val empty = catalog.keySet().all { k ->
                when (val v = catalog.opt(k)) { is JSONArray -> v.isEmpty; is JSONObject -> v.isEmpty; else -> false }
            }
            if (empty) reply.put("catalog", "skipped-empty") else {
                st.put("catalog", catalog).put("catalogVersion", now)
                reply.put("catalog", "stored")
            }
        }
        req.optJSONObject("settings")?.let { st.put("settings", it); reply.put("settings", "stored") }
        val orders = req.objects("orders")
        orders.forEach { putOrder(st, it, now) }
        return 200 to reply.put("orders", orders.size)
    }

    private fun putOrder(st: JSONObject, order: JSONObject, now: Long) {
        val id = order.optString("id").takeIf { it.isNotBlank() } ?: return
        st.map("orders").put(id, JSONObject().put("at", now).put("order", order))
        st.map("deleted").remove(id)
    }

    private fun catalog(st: JSONObject, req: JSONObject): Pair<Int, JSONObject> {
        val version = st.optLong("catalogVersion", 0)
        if (version != 0L && version == req.optLong("version")) return 200 to ok().put("unchanged", true).put("version", version)
        return 200 to ok().put("version", version).putOpt("catalog", st.optJSONObject("catalog"))
    }

    private fun orders(st: JSONObject, req: JSONObject, now: Long): Pair<Int, JSONObject> {
        val orders = st.obj("orders")
        val deleted = st.obj("deleted")
        return when (req.optString("action")) {
            "list" -> {
                val since = req.optLong("since")
                200 to ok()
                    .put("orders", JSONArray(orders.values().filter { it.optLong("at") > since }.map { it.optJSONObject("order") }))
                    .put("deleted", JSONArray(deleted.keySet().filter { deleted.optLong(it) > since }))
                    .put("now", now)
                    .put("resetAt", st.optLong("resetAt"))
                    .put("resetWhat", st.optString("resetWhat"))
            }
            "wipe" -> {
                st.put("resetAt", req.optLong("resetAt")).put("resetWhat", req.optString("what"))
                if (req.optBoolean("deleteOrders")) {
                    orders.keySet().forEach { id -> st.map("deleted").put(id, now) }
                    st.remove("orders")
                }
                200 to ok()
            }
            // The ids the server neither holds nor has seen deleted.
            "missing" -> 200 to ok().put("missing", JSONArray(req.optJSONArray("ids").strings()
                .filter { it.isNotBlank() && !orders.has(it) && !deleted.has(it) }))
            else -> 400 to JSONObject().put("ok", false).put("error", "Unknown action")
        }
    }

    private fun records(st: JSONObject, req: JSONObject, now: Long): Pair<Int, JSONObject> {
        // "records" maps "kind|id" to the newest record with its server time "at".
        return when (req.optString("action")) {
            "put" -> {
                var stored = 0
                req.objects("records").forEach { r ->
                    val key = r.optString("kind") + "|" + r.optString("id")
                    // Newer replaces older; an older version arriving late is ignored.
                    if (r.optLong("v") >= (st.obj("records").optJSONObject(key)?.optLong("v") ?: Long.MIN_VALUE)) {
                        st.map("records").put(key, JSONObject(r.toString()).put("at", now)); stored++
                    }
                }
                200 to ok().put("stored", stored)
            }
            "list" -> {
                val since = req.optLong("since")
                val kinds = req.optJSONArray("kinds").strings().toSet()
                200 to ok().put("now", now).put("records", JSONArray(st.obj("records").values().filter {
                    it.optLong("at") > since && (kinds.isEmpty() || it.optString("kind") in kinds)
                }))
            }
            else -> 400 to JSONObject().put("ok", false).put("error", "Unknown action")
        }
    }

    private fun photos(st: JSONObject, req: JSONObject, folder: File): Pair<Int, JSONObject> {
        val index = st.obj("photos") // item id -> {"v": version, "del": 0|1}
        val id = req.optString("id")
        return when (req.optString("action")) {
            "qr" -> { st.put("qr", req.optString("qr")); 200 to ok() }
            "list" -> 200 to ok().put("photos", index)
            "get" -> {
                val out = JSONObject()
                req.optJSONArray("ids").strings().forEach { pid ->
                    val entry = index.optJSONObject(pid)?.takeIf { it.optInt("del") == 0 } ?: return@forEach
                    val file = safeName(pid)?.let { File(folder, it) }?.takeIf { it.isFile } ?: return@forEach
                    out.put(pid, JSONObject().put("v", entry.optLong("v"))
                        .put("data", Base64.getEncoder().encodeToString(file.readBytes())))
                }
                200 to ok().put("photos", out)
            }
            "put", "delete" -> {
                val name = safeName(id) ?: return 400 to JSONObject().put("ok", false).put("error", "No photo id")
                val v = req.optLong("v")
                if (v < (index.optJSONObject(id)?.optLong("v") ?: Long.MIN_VALUE)) return 200 to ok().put("stale", true)
                val file = File(folder, name)
                if (req.optString("action") == "put") {
                    val bytes = runCatching { Base64.getDecoder().decode(req.optString("data")) }.getOrNull()
                        ?: return 400 to JSONObject().put("ok", false).put("error", "Photo data is not base64")
                    folder.mkdirs()
                    file.writeBytes(bytes)
                } else file.delete()
                st.map("photos").put(id, JSONObject().put("v", v).put("del", if (req.optString("action") == "delete") 1 else 0))
                200 to ok()
            }
            else -> 400 to JSONObject().put("ok", false).put("error", "Unknown action")
        }
    }
}
