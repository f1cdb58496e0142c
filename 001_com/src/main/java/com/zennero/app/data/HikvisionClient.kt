/*
 * Reads punch events from access terminals and adds users to them, sending JSON over plain HTTP on
 * the local network. fetchPunches pages through the terminal's event search and hands each answer
 * to parseEvents, which turns rows into PunchEvent values keyed by device and serial. Every
 * request goes through post. post first sends without credentials. On a 401 it picks a Digest
 * challenge, builds an MD5 header with digestHeader and sends once more. finish then turns the
 * status code into the body text or an IOException. No state is kept between calls, and each
 * request opens its own connection.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Talks to Hikvision access terminals over their "ISAPI" interface on the local
 * network. Uses HTTP Digest sign-in when the terminal asks for it.
 */
object HikvisionClient {

    /**
     * Rows asked for per page. Together with MAX_PAGES this caps one fetch at 30 × 200 = 6000
     * rows, even if the terminal keeps reporting more.
     */
    private const val PAGE_SIZE = 30
    private const val MAX_PAGES = 200

    /** Fetches the punch events between two times, page by page, sorted by time. */
    fun fetchPunches(d: TerminalDevice, fromMs: Long, toMs: Long): List<PunchEvent> {
        // A new formatter per call means no instance is shared, since SimpleDateFormat is not
        // thread-safe. XXX writes the JVM default zone's offset in ISO form, such as +02:00.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        val out = ArrayList<PunchEvent>()
        // Advances by the rows the terminal counted, not by punches kept, because parseEvents
        // drops rows that lack an employee number.
        var position = 0
        for (page in 0 until MAX_PAGES) {
            val body = JSONObject().put("AcsEventCond", JSONObject()
                .put("searchID", "rpos")
                .put("searchResultPosition", position)
                .put("maxResults", PAGE_SIZE)
                .put("major", 0)
                .put("minor", 0)
                .put("startTime", fmt.format(Date(fromMs)))
                .put("endTime", fmt.format(Date(toMs)))
            ).toString()
            val (events, fetched, more) = parseEvents(d.id, post(d, "/ISAPI/AccessControl/AcsEvent?format=json", body))
            out.addAll(events)
            position += fetched
            // The fetched == 0 check ends the loop when the terminal says MORE but returns
            // nothing, which would otherwise re-request the same position.
            if (!more || fetched == 0) break
        }
        // sortedBy is stable, so punches with equal times keep the order they arrived in.
        return out.sortedBy { it.timeMs }
    }

    /**
     * Parses one page of a terminal's event list. Returns this page's punches
     * (only events with an employee number), how many rows the terminal returned,
     * and whether it has more pages.
     */
    fun parseEvents(
        deviceId: String,
        json: String,
    ): Triple<List<PunchEvent>, Int, Boolean> {
        // A parse failure becomes an IOException, the same type the network errors use, so callers
        // handle a single exception type.
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            throw IOException("The terminal sent something unexpected.")
        }
        // Error answers carry no AcsEvent object. In that case their statusString becomes the
        // message, or a fixed text if it is blank.
        val acs = root.optJSONObject("AcsEvent")
            ?: throw IOException(root.optString("statusString").ifBlank { "No event list in the terminal's answer." })

        val arr = acs.optJSONArray("InfoList")
        // Prefers the terminal's own count. If numOfMatches is absent and InfoList has 12 rows,
        // fetched is 12. If both are absent, it is 0.
        val fetched = acs.optInt("numOfMatches", arr?.length() ?: 0)
        // Compared ignoring case. A missing or other value means no more pages.
        val hasMore = acs.optString("responseStatusStrg").equals("MORE", true)

        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        // Every character outside letters, digits and underscore becomes an underscore, so the id
        // "gate-1" gives "gate_1".
        val devKey = deviceId.replace(Regex("[^A-Za-z0-9_]"), "_")
        val out = ArrayList<PunchEvent>()
        if (arr != null) for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            // Falls back to the numeric employeeNo field. optInt yields 0 for a value that is not
            // numeric, and the check below then skips that row.
            val empNo = e.optString("employeeNoString")
                .ifBlank { if (e.has("employeeNo")) e.optInt("employeeNo").toString() else "" }
                .trim()
            if (empNo.isEmpty() || empNo == "0") continue // skip events without an employee number
            val timeStr = e.optString("time")
            // Rows whose time is missing or does not parse are dropped rather than failing the
            // page.
            val whenMs = try { fmt.parse(timeStr)?.time } catch (_: Exception) { null } ?: continue
            // Without a serialNo, the key is built from the employee number and the epoch time.
            // With serialNo 42 on "gate_1", the key becomes "gate_1_42".
            val serial = e.optString("serialNo").ifBlank { "${empNo}_$whenMs" }
                .replace(Regex("[^A-Za-z0-9_]"), "_")
            out.add(PunchEvent(
                key = "${devKey}_$serial",
                employeeNo = empNo,
                name = e.optString("name"),
                timeMs = whenMs,
                day = timeStr.take(10).replace("-", ""),
                status = e.optString("attendanceStatus"),
                mode = e.optString("currentVerifyMode"),
            ))
        }
        return Triple(out, fetched, hasMore)
    }

    /** Adds a user to a terminal, or updates the existing record if the terminal rejects the new one. */
    fun addUser(d: TerminalDevice, employeeNo: String, name: String) {
        // The name is cut to 32 characters. The validity window, door 1 and plan template 1 are
        // fixed for every user.
        val userInfo = JSONObject()
            .put("employeeNo", employeeNo)
            .put("name", name.take(32))
            .put("userType", "normal")
            .put("Valid", JSONObject().put("enable", true)
                .put("beginTime", "2024-01-01T00:00:00").put("endTime", "2037-12-31T23:59:59"))
            .put("doorRight", "1")
            .put("RightPlan", JSONArray().put(JSONObject().put("doorNo", 1).put("planTemplateNo", "1")))
        val body = JSONObject().put("UserInfo", userInfo).toString()
        try {
            post(d, "/ISAPI/AccessControl/UserInfo/Record?format=json", body)
        } catch (e: IOException) {
            // If the terminal rejects the new record with error 400, update it instead.
            if (e.message?.contains("error 400") == true) {
                // Sends the same body with PUT. Any failure here propagates to the caller.
                post(d, "/ISAPI/AccessControl/UserInfo/Modify?format=json", body, "PUT")
            } else throw e
        }
    }

    // --- HTTP + Digest auth ---

    private fun post(d: TerminalDevice, path: String, body: String, method: String = "POST"): String {
        // url.file is the path plus the query, and it is used as the Digest uri, so both requests
        // must sign the same string.
        val url = URL("http://${d.ip}:${d.port}$path")
        val first = send(url, body, authorization = null, method = method)
        if (first.first != 401) return finish(first)
        // A non-SHA-256 challenge is preferred because digestHeader only computes MD5. Otherwise
        // the first Digest challenge of any kind is used.
        val challenge = first.third.firstOrNull { it.startsWith("Digest", true) && !it.contains("SHA-256", true) }
            ?: first.third.firstOrNull { it.startsWith("Digest", true) }
            ?: throw IOException("The terminal wants a sign-in type this app does not know.")
        // Only one signed retry is made. A second 401 reaches finish and is reported as wrong
        // credentials.
        val auth = digestHeader(challenge, d.username, d.password, method, url.file)
        return finish(send(url, body, auth, method))
    }

    /**
     * Only 200 returns the body. Any other code, including other 2xx codes, raises an IOException.
     */
    private fun finish(r: Triple<Int, String, List<String>>): String = when (r.first) {
        200 -> r.second
        401 -> throw IOException("Wrong user name or password for the terminal.")
        404 -> throw IOException("The terminal does not support this (check the model and firmware).")
        else -> throw IOException("The terminal answered with error ${r.first}.")
    }

    /** Sends one JSON request; returns (status code, body, WWW-Authenticate headers). */
    private fun send(url: URL, body: String, authorization: String?, method: String = "POST"): Triple<Int, String, List<String>> {
        val c = url.openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 5000
            c.readTimeout = 15000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            if (authorization != null) c.setRequestProperty("Authorization", authorization)
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // The name is matched ignoring case. The status line's entry has a null key and never
            // matches.
            val challenges = c.headerFields.entries
                .firstOrNull { it.key.equals("WWW-Authenticate", true) }?.value ?: emptyList()
            // Non-2xx bodies come from the error stream. If that stream is null, the text is
            // empty.
            val text = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return Triple(code, text, challenges)
        } catch (e: SocketTimeoutException) {
            throw IOException("The terminal did not answer (check its IP address and that it is switched on).")
        } catch (e: ConnectException) {
            throw IOException("Could not reach the terminal (check its IP address and port).")
        } finally { c.disconnect() }
    }

    /**
     * Returns 32 lowercase hex characters.
     */
    private fun md5Hex(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** Builds an HTTP Digest auth header from a server challenge. */
    internal fun digestHeader(
        challenge: String,
        user: String,
        pass: String,
        method: String,
        uri: String,
        cnonce: String = randomNonce(),
    ): String {
        // A challenge without realm or nonce still produces a header, using empty strings for
        // them.
        val realm = challengeField(challenge, "realm") ?: ""
        val nonce = challengeField(challenge, "nonce") ?: ""
        val opaque = challengeField(challenge, "opaque")
        val qopChoices = challengeField(challenge, "qop")?.split(",")?.map { it.trim() }
        // From "auth,auth-int" this picks "auth". Otherwise it takes the first offered option.
        val qop = qopChoices?.firstOrNull { it == "auth" } ?: qopChoices?.firstOrNull()
        // The count stays at 1 because each header signs one request with its own fresh cnonce.
        val nc = "00000001"
        val ha1 = md5Hex("$user:$realm:$pass")
        val ha2 = md5Hex("$method:$uri")
        // With qop, the hash covers HA1:nonce:nc:cnonce:qop:HA2. Without qop, it covers only
        // HA1:nonce:HA2.
        val response = if (qop != null) md5Hex("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")
                       else md5Hex("$ha1:$nonce:$ha2")
        val sb = StringBuilder()
        sb.append("Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", algorithm=MD5")
        // qop and nc are written unquoted, while cnonce is quoted.
        if (qop != null) sb.append(", qop=$qop, nc=$nc, cnonce=\"$cnonce\"")
        sb.append(", response=\"$response\"")
        if (opaque != null) sb.append(", opaque=\"$opaque\"")
        return sb.toString()
    }

    private fun randomNonce(): String {
        // Eight random bytes give a 16-character hex cnonce.
        val b = ByteArray(8); SecureRandom().nextBytes(b)
        return b.joinToString("") { "%02x".format(it) }
    }

    /** Extracts a field (realm, nonce, ...) from a Digest challenge header. */
    private fun challengeField(challenge: String, name: String): String? {
        // name is put into the pattern as is. Group 1 catches a quoted value and group 2 a bare
        // token ending at a comma or whitespace.
        val m = Regex("""$name\s*=\s*(?:"([^"]*)"|([^,\s]+))""", RegexOption.IGNORE_CASE).find(challenge)
        // An empty group 1 means the bare form matched, so group 2 is returned instead.
        return m?.groupValues?.get(1)?.ifEmpty { m.groupValues[2] }
    }
}
