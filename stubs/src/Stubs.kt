/*
 * Stands in for every outside server the program talks to, as ONE HTTP server on 127.0.0.1 with
 * one path prefix per service (see README.md, "Stand-ins"). This file holds the server, its
 * settings for the program and the small HTTP helpers the services share.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The running stand-ins: sign-in, cloud database, backup server, mail bridge, update feed,
 * Telegram, translate, speech and IP location. What they are sent is kept under [dataDir];
 * the database stays in memory and, when [dbFile] is given, is saved there after each write.
 */
class Stubs private constructor(private val server: HttpServer, val dataDir: File) {
    val port: Int get() = server.address.port

    /** The rpos.* system properties that point the program at these stand-ins. */
    fun settings(): Map<String, String> {
        val base = "http://127.0.0.1:$port"
        return mapOf(
            "rpos.authBase" to "$base/auth/",
            "rpos.dbBase" to "$base/db",
            "rpos.serverBase" to "$base/server/rpos-api/",
            "rpos.mailBase" to "$base/mail/rpos-api/",
            "rpos.updateUrl" to "$base/updates/version.json",
            "rpos.telegramBase" to "$base/telegram",
            "rpos.translateBase" to "$base/translate",
            "rpos.ttsBase" to "$base/tts",
            "rpos.locationBase" to "$base/location",
        )
    }

    fun stop() = server.stop(0)

    companion object {
        /** Starts the stand-ins on [port] (0 = a free one); without [dataDir] a fresh temporary folder. */
        fun start(port: Int = 0, dataDir: File? = null, dbFile: File? = null): Stubs {
            val dir = dataDir ?: Files.createTempDirectory("rpos-stubs").toFile()
            dir.mkdirs()
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "rpos-stubs").apply { isDaemon = true } }
            val routes: Map<String, (HttpExchange) -> Unit> = mapOf(
                "/auth/" to AuthStub()::handle,
                "/db" to DatabaseStub(dbFile)::handle,
                "/server/rpos-api/" to BackupServerStub(File(dir, "server"))::handle,
                "/mail/rpos-api/" to MailStub(File(dir, "mail"))::handle,
                "/updates/" to UpdateFeedStub(File(dir, "updates"))::handle,
                "/telegram" to TelegramStub(File(dir, "telegram"))::handle,
                "/translate" to ::translate,
                "/tts" to ::speech,
                "/location" to LocationStub(File(dir, "location.json"))::handle,
            )
            routes.forEach { (prefix, handler) ->
                server.createContext(prefix) { ex ->
                    try {
                        handler(ex)
                    } catch (e: Exception) {
                        // A stand-in fault answers 500 with its reason rather than hanging the caller.
                        runCatching { ex.reply(500, JSONObject().put("error", e.toString()).toString()) }
                    } finally {
                        ex.close()
                    }
                }
            }
            server.start()
            return Stubs(server, dir)
        }
    }
}

/** Starts the stand-ins: args = [port (8790)] [data folder (/tmp/rpos-stubs)] [database file]. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8790
    val dir = File(args.getOrNull(1) ?: "/tmp/rpos-stubs")
    val stubs = Stubs.start(port, dir, args.getOrNull(2)?.let(::File))
    println("RPOS stand-ins on 127.0.0.1:${stubs.port}, data in ${dir.absolutePath}. Environment for the program:")
    stubs.settings().forEach { (key, value) ->
        val env = "RPOS_" + key.removePrefix("rpos.").replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").uppercase()
        println("export $env=$value")
    }
    println("export RPOS_SCAN_NETS=127.0.0")
    println("Printer stand-in: " + PrinterStub.start(9100, File(dir, "printer")))
    Thread.currentThread().join()
}

// ── HTTP helpers shared by the stand-ins ──

internal fun HttpExchange.bodyBytes(): ByteArray = requestBody.use { it.readBytes() }

internal fun HttpExchange.bodyText(): String = String(bodyBytes(), Charsets.UTF_8)

/** The path below the stand-in's own prefix, without a leading slash. */
internal fun HttpExchange.subPath(): String =
    requestURI.rawPath.removePrefix(httpContext.path).trimStart('/')

internal fun HttpExchange.query(): Map<String, String> = formFields(requestURI.rawQuery.orEmpty())

/** Decodes an application/x-www-form-urlencoded text. */
internal fun formFields(text: String): Map<String, String> =
    text.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

internal fun HttpExchange.reply(
    code: Int,
    body: String,
    type: String = "application/json; charset=utf-8",
    headers: Map<String, String> = emptyMap(),
) = replyBytes(code, body.toByteArray(Charsets.UTF_8), type, headers)

internal fun HttpExchange.replyBytes(code: Int, body: ByteArray, type: String, headers: Map<String, String> = emptyMap()) {
    responseHeaders.set("Content-Type", type)
    headers.forEach { (k, v) -> responseHeaders.set(k, v) }
    // 304 carries no body; -1 tells the server so.
    sendResponseHeaders(code, if (code == 304 || body.isEmpty()) -1 else body.size.toLong())
    if (code != 304 && body.isNotEmpty()) responseBody.use { it.write(body) }
}

/** The JSON objects of an array field, skipping anything else. */
internal fun JSONObject.objects(name: String): List<JSONObject> =
    optJSONArray(name)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()

internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

/** A name taken from a request that is safe as one file or folder name. */
internal fun safeName(name: String): String? =
    name.trim().takeIf { it.isNotEmpty() && it != "." && it != ".." && !it.contains('/') && !it.contains('\\') }
