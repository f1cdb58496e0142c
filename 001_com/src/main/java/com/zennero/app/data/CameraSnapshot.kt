/*
 * Fetches one JPEG snapshot from an IP camera over HTTP and signs in when the camera asks. fetch
 * builds the address, with EZVIZ cameras getting theirs from EzvizOnvif. It makes an
 * unauthenticated request through get, and on a 401 repeats it once with a Digest or Basic
 * Authorization header chosen from the WWW-Authenticate challenges. Each failure shows up as an
 * IOException with a readable message.
 */
package com.zennero.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/** Downloads one snapshot picture from a camera. */
object CameraSnapshot {

    fun fetch(cam: IpCamera): ByteArray {
        if (cam.brand != "url" && cam.ip.isBlank())
            throw IOException("Enter the camera's IP address.")
        val snapUrl = when (cam.brand) {
            "ezviz" -> EzvizOnvif.snapshotUrl(cam)
            else -> cam.snapshotUrl
        }
        if (snapUrl.isBlank()) throw IOException("Enter the camera's IP address.")
        val url = try {
            URL(if (snapUrl.startsWith("http", true)) snapUrl else "http://$snapUrl")
        } catch (e: Exception) { throw IOException("This address is not valid.") }

        var r = get(url, null)
        if (r.code == 401) {
            // Prefer a Digest challenge that is not SHA-256, then any Digest, then Basic.
            val auth =
                r.challenges.firstOrNull { it.startsWith("Digest", true) && !it.contains("SHA-256", true) }
                    ?: r.challenges.firstOrNull { it.startsWith("Digest", true) }
            val header = when {
                // url.file is the path plus query, and it is passed as the request URI for the
                // Digest header.
                auth != null -> HikvisionClient.digestHeader(auth, cam.user, cam.password, "GET", url.file)
                r.challenges.any { it.startsWith("Basic", true) } -> {
                    val tok = B64.encode("${cam.user}:${cam.password}".toByteArray())
                    "Basic $tok"
                }
                else -> throw IOException("The camera wants a sign-in type this app does not know.")
            }
            r = get(url, header)
        }
        // Only one retry is made, so a second 401 means the credentials were refused.
        if (r.code == 401) throw IOException("Wrong user name or password for the camera.")
        if (r.code != 200) throw IOException("The camera answered with error ${r.code}.")
        val b = r.body
        // A JPEG starts with FF D8.
        if (b.size < 4 || b[0] != 0xFF.toByte() || b[1] != 0xD8.toByte())
            throw IOException("The camera did not send a picture (check the snapshot address).")
        return b
    }

    private class Reply(val code: Int, val body: ByteArray, val challenges: List<String>)

    /**
     * Reads the status, the challenges and the body of one GET. The connection is closed in
     * finally whether the request worked or failed.
     */
    private fun get(url: URL, authorization: String?): Reply {
        val c = url.openConnection() as HttpURLConnection
        return try {
            c.connectTimeout = 4000
            c.readTimeout = 7000
            if (authorization != null) c.setRequestProperty("Authorization", authorization)
            val code = c.responseCode
            val challenges = c.headerFields.entries
                .firstOrNull { it.key.equals("WWW-Authenticate", true) }?.value ?: emptyList<String>()
            // Error replies are read from errorStream, which may be null; in that case the body is
            // empty.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val body = stream?.use { it.readBytes() } ?: ByteArray(0)
            Reply(code, body, challenges)
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so this catch must stay before the general
            // one to keep its own message.
            throw IOException("The camera did not answer (check its IP address and that it is switched on).")
        } catch (e: IOException) {
            throw IOException("Cannot reach the camera (${e.message ?: "no answer"}). Check the IP address and that this device is on the camera's network.")
        } finally {
            c.disconnect()
        }
    }
}
