/*
 * The HTTP side shared by the device stand-ins (cameras and the Hikvision terminal): one small
 * server on a loopback address that asks for HTTP Digest sign-in (MD5, qop=auth) as
 * data/HikvisionClient.digestHeader and data/CameraSnapshot answer it.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors

/**
 * A device on [host]:[port] (loopback only; port 0 = a free one) that serves [answer] to requests
 * signed in as [user] / [password]; anything else gets a 401 with a fresh Digest challenge.
 */
abstract class DigestDevice(host: String, port: Int, private val user: String, private val password: String) {
    private val realm = "rpos-stand-in"
    private val nonces = Collections.synchronizedSet(HashSet<String>())
    private val server: HttpServer

    init {
        val address = InetAddress.getByName(host)
        require(address.isLoopbackAddress) { "Device stand-ins listen on loopback addresses only, not $host" }
        server = HttpServer.create(InetSocketAddress(address, port), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "rpos-device").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try {
                val path = ex.requestURI.rawPath
                when {
                    // Paths the device doesn't have are missing for anyone, signed in or not.
                    !serves(ex.requestMethod, path) -> ex.reply(404, "Not Found", "text/plain")
                    signedIn(ex) -> answer(ex, path, ex.query())
                    else -> challenge(ex)
                }
            } catch (e: Exception) {
                runCatching { ex.reply(500, e.toString(), "text/plain") }
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    val host: String get() = server.address.address.hostAddress
    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    /** True for the requests ([method], [path]) this device answers. */
    protected abstract fun serves(method: String, path: String): Boolean

    /** Answers one signed-in request for [path] (query in [query]). */
    protected abstract fun answer(ex: HttpExchange, path: String, query: Map<String, String>)

    private fun challenge(ex: HttpExchange) {
        ex.bodyBytes()
        val nonce = UUID.randomUUID().toString().replace("-", "")
        nonces += nonce
        ex.reply(
            401, "Unauthorized", "text/plain",
            mapOf("WWW-Authenticate" to """Digest realm="$realm", qop="auth", nonce="$nonce", opaque="$realm""""),
        )
    }

    /** True when the Authorization header is a Digest answer to one of our nonces with the right password. */
    private fun signedIn(ex: HttpExchange): Boolean {
        val header = ex.requestHeaders.getFirst("Authorization") ?: return false
        if (!header.startsWith("Digest ", ignoreCase = true)) return false
        val f = Regex("""(\w+)\s*=\s*(?:"([^"]*)"|([^,\s]*))""").findAll(header.substringAfter(' '))
            .associate { it.groupValues[1].lowercase() to it.groupValues[2].ifEmpty { it.groupValues[3] } }
        val target = ex.requestURI.rawPath + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
        if (f["username"] != user || f["realm"] != realm || f["uri"] != target || f["nonce"] !in nonces) return false
        val ha1 = md5("$user:$realm:$password")
        val ha2 = md5("${ex.requestMethod}:$target")
        val expected = if (f["qop"] != null) md5("$ha1:${f["nonce"]}:${f["nc"]}:${f["cnonce"]}:${f["qop"]}:$ha2")
        else md5("$ha1:${f["nonce"]}:$ha2")
        return f["response"] == expected
    }

    private fun md5(s: String) =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
