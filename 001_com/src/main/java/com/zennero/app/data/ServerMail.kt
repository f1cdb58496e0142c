package com.zennero.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends mail through the server's order-photo.php endpoint, authenticated
 * with this device's cloud token.
 */
object ServerMail {

    private const val BRIDGE = "https://mail.example/rpos-api/"
    /** The mail endpoint's base: the `mailBase` setting, else [BRIDGE]. */
    private val bridge: String get() = HostSettings.get("mailBase", null) ?: BRIDGE

    /**
     * Sends one mail with photo attachments. Blocking. Throws with a
     * human-readable reason on any failure (no token, no internet, or the
     * server's own error).
     */
    fun send(email: String, device: String, to: List<String>,
             subject: String, text: String, pictures: List<Pair<String, ByteArray>>) {
        // The token is fetched first, so a missing token fails before any attachment is encoded.
        val token = tokenOrNull()
            ?: throw IOException("This device is not signed in to the cloud yet. Check the internet and try again.")
        val images = JSONArray()
        for ((name, bytes) in pictures) {
            images.put(JSONObject().put("name", name).put("data", B64.encode(bytes)))
        }
        val body = JSONObject()
            .put("store", email.trim().replace(".", "_"))
            .put("token", token)
            .put("device", device)
            .put("to", JSONArray(to))
            .put("subject", subject)
            .put("text", text)
            .put("images", images)
        post("order-photo.php", body)
    }

    /**
     * The same mail path, but the attachments go in the "documents" field.
     * A reply counting fewer attached files than were sent is treated as a
     * failure.
     */
    fun sendDocuments(email: String, device: String, to: List<String>,
                      subject: String, text: String, pdfs: List<Pair<String, ByteArray>>) {
        val token = tokenOrNull()
            ?: throw IOException("This device is not signed in to the cloud yet. Check the internet and try again.")
        val docs = JSONArray()
        for ((name, bytes) in pdfs) {
            docs.put(JSONObject().put("name", name).put("data", B64.encode(bytes)))
        }
        val body = JSONObject()
            .put("store", email.trim().replace(".", "_"))
            .put("token", token)
            .put("device", device)
            .put("to", JSONArray(to))
            .put("subject", subject)
            .put("text", text)
            .put("images", JSONArray())
            .put("documents", docs)
        val reply = post("order-photo.php", body)
        // The reply's "pictures" count is how many files the server attached.
        if (reply.optInt("pictures", 0) < pdfs.size) {
            throw IOException(
                "SERVER_OLD: the mail went out WITHOUT the PDF. Upload the " +
                "server update (rpos-api/order-photo.php and mail-lib.php) " +
                "to public_html."
            )
        }
    }

    private fun post(page: String, body: JSONObject): JSONObject {
        val conn = URL(bridge + page).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        // Up to 10 s to connect and 60 s for each blocking read.
        conn.connectTimeout = 10_000
        conn.readTimeout = 60_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        return try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            // HttpURLConnection throws from inputStream on error codes, so the error body is read
            // from errorStream instead.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val reply = stream?.bufferedReader()?.use { it.readText() } ?: ""
            val json = runCatching { JSONObject(reply) }.getOrNull()
            // All three must hold: status exactly 200, a reply that parses as a JSON object, and
            // "ok" true. A 201, or 200 with "ok": false, still throws.
            if (code != 200 || json == null || !json.optBoolean("ok")) {
                throw IOException(
                    json?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: "The server answered with error $code."
                )
            }
            json
        } catch (e: UnknownHostException) {
            throw IOException("No internet connection.")
        } finally {
            // Runs on success and on every failure path, including the rethrown exceptions.
            conn.disconnect()
        }
    }

    /**
     * Fetches the cloud device token, blocking the caller's thread for up to
     * 20 seconds; returns null if none arrived in time.
     */
    private fun tokenOrNull(): String? {
        val latch = CountDownLatch(1)
        var token: String? = null
        FirebaseManager.backupToken { t ->
            token = t
            latch.countDown()
        }
        // The await result is ignored, so a timeout just leaves token null and send reports the
        // device as not signed in.
        latch.await(20, TimeUnit.SECONDS)
        return token
    }
}
