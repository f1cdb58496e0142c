/*
 * Stands in for the cloud's realtime JSON-tree database that data/CloudSession and
 * FirebaseManager reach at dbBase + "/" + path + ".json" (stores, licences, qr, hr, branch logins,
 * platform, pay requests). It keeps what it is sent and grants or refuses nothing by itself.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * One JSON tree in memory, saved to [file] (when given) after each write. GET (with ETag),
 * PUT, PATCH (also as POST with X-HTTP-Method-Override), POST (new child key) and DELETE;
 * `{".sv":"timestamp"}` becomes the server time, arrays are kept as index-keyed objects and
 * empty nodes vanish, as in the real service. Query `ns=` and `auth=` are accepted and ignored.
 */
internal class DatabaseStub(private val file: File?) {
    private val root: JSONObject =
        file?.takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()
    private val random = SecureRandom()

    fun handle(ex: HttpExchange) {
        val raw = ex.subPath().removeSuffix(".json")
        val path = raw.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        if (path.any { seg -> seg.any { it in ".$#[]" } }) return ex.reply(400, error("Invalid path: $raw"))
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override")?.uppercase()
            ?.takeIf { ex.requestMethod == "POST" } ?: ex.requestMethod
        val body = if (method in setOf("PUT", "PATCH", "POST")) {
            val text = ex.bodyText()
            runCatching { JSONTokener(text).nextValue() }.getOrNull()
                ?: return ex.reply(400, error("Invalid data; couldn't parse JSON object, array, or value."))
        } else null
        synchronized(root) {
            when (method) {
                "GET" -> get(ex, path)
                "PUT" -> {
                    val value = normalize(body)
                    set(path, value)
                    ex.reply(200, canonical(value))
                }
                "PATCH" -> {
                    val patch = body as? JSONObject ?: return ex.reply(400, error("Invalid data; PATCH needs an object."))
                    val written = JSONObject()
                    patch.keySet().forEach { key ->
                        val value = normalize(patch.opt(key))
                        set(path + key.split('/').filter { it.isNotEmpty() }, value)
                        written.put(key, value ?: JSONObject.NULL)
                    }
                    ex.reply(200, canonical(written))
                }
                "POST" -> {
                    val key = pushKey()
                    set(path + key, normalize(body))
                    ex.reply(200, JSONObject().put("name", key).toString())
                }
                "DELETE" -> {
                    set(path, null)
                    ex.reply(200, "null")
                }
                else -> return ex.reply(405, error("Method not allowed"))
            }
            if (method != "GET") file?.writeText(root.toString())
        }
    }

    private fun get(ex: HttpExchange, path: List<String>) {
        var node: Any? = root
        for (seg in path) node = (node as? JSONObject)?.opt(seg)
        val text = canonical(node)
        val headers = mutableMapOf<String, String>()
        if (ex.requestHeaders.getFirst("X-Firebase-ETag") == "true") {
            val tag = MessageDigest.getInstance("SHA-1").digest(text.toByteArray())
                .joinToString("") { "%02x".format(it) }
            headers["ETag"] = tag
            if (ex.requestHeaders.getFirst("If-None-Match") == tag) return ex.reply(304, "", headers = headers)
        }
        ex.reply(200, text, headers = headers)
    }

    /** Writes [value] at [path] (null deletes), dropping parents left empty. */
    private fun set(path: List<String>, value: Any?) {
        fun put(node: JSONObject, i: Int) {
            val key = path[i]
            if (i == path.lastIndex) {
                if (value == null) node.remove(key) else node.put(key, value)
                return
            }
            val child = node.optJSONObject(key) ?: if (value == null) return else JSONObject().also { node.put(key, it) }
            put(child, i + 1)
            if (child.isEmpty) node.remove(key)
        }
        if (path.isNotEmpty()) return put(root, 0)
        // The root itself: replace everything under it.
        root.keySet().toList().forEach(root::remove)
        (value as? JSONObject)?.let { v -> v.keySet().forEach { root.put(it, v.get(it)) } }
    }

    /** Server values resolved, arrays turned into index-keyed objects, nulls and empty nodes dropped. */
    private fun normalize(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> if (value.length() == 1 && value.has(".sv")) {
            // The only server value the program sends.
            if (value.opt(".sv") == "timestamp") System.currentTimeMillis() else null
        } else {
            JSONObject().also { out -> value.keySet().forEach { k -> normalize(value.opt(k))?.let { out.put(k, it) } } }
                .takeIf { !it.isEmpty }
        }
        is JSONArray -> JSONObject().also { out ->
            for (i in 0 until value.length()) normalize(value.opt(i))?.let { out.put(i.toString(), it) }
        }.takeIf { !it.isEmpty }
        else -> value
    }

    /** JSON text with sorted keys (so equal data gives an equal ETag); index-keyed objects read back as arrays. */
    private fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> {
            val keys = value.keySet()
            if (keys.isNotEmpty() && keys.all { it.toIntOrNull()?.toString() == it } &&
                keys.map(String::toInt).sorted() == keys.indices.toList()) {
                keys.indices.joinToString(",", "[", "]") { canonical(value.opt(it.toString())) }
            } else {
                keys.sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.opt(it)) }
            }
        }
        else -> JSONObject.valueToString(value)
    }

    /** A new child key: time first (so keys sort by creation), then random characters. */
    private fun pushKey(): String {
        var t = System.currentTimeMillis()
        val time = CharArray(8) { PUSH_CHARS[(t % 64).toInt()].also { t /= 64 } }.reversedArray()
        return String(time) + String(CharArray(12) { PUSH_CHARS[random.nextInt(64)] })
    }

    private fun error(message: String) = JSONObject().put("error", message).toString()

    private companion object {
        const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
    }
}
