/*
 * Keeps one anonymous auth identity and uses it to read and write the realtime database over HTTP.
 * token() reuses a cached ID token until a minute before it expires. Otherwise it renews the token
 * with the stored refresh token or a new anonymous sign-up, and saves the refresh token and uid
 * through LocalStore. join() writes this uid as an owner or branch member of a store.
 * ensureMember() skips that write while the saved membership marker still matches.
 * getConditional() and request() build every database URL the same way, with the namespace and
 * token as query parameters.
 */
package com.zennero.app.data

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject
import kotlin.text.Charsets

/** Session state for the Realtime Database REST transport. */
object CloudSession {
    /**
     * Read and written only inside the synchronized token(), as is tokenExpiresAt.
     */
    private var idToken: String? = null
    private var tokenExpiresAt = 0L
    /**
     * Set only by token() from the auth response, and empty until the first successful sign-in.
     */
    @Volatile var uid = ""
        private set
    @Volatile var storeKey = ""
    @Volatile var password = ""
    @Volatile var branchLoginKey = ""

    /**
     * For 60 seconds after this time, token() returns null instead of calling the auth service
     * again.
     */
    private var lastSignInFailAt = 0L
    /**
     * ensureMember starts at most one join attempt in any 15 seconds.
     */
    private var lastJoinAttemptAt = 0L

    // Read on each use (HostSettings), so a run or test can point them at a stand-in.
    private val authBase: String get() = HostSettings.get("authBase", null) ?: "https://"
    /** Database root; null when none is set, and every database call then fails (cloud off). */
    private val dbBase: String? get() = HostSettings.get("dbBase", null)
    private val dbNamespace: String? get() = HostSettings.get("dbNamespace", null)

    private fun urlEncode(s: String): String = java.net.URLEncoder.encode(s, Charsets.UTF_8)

    /**
     * Gives the parsed body only on HTTP 200 and null for any other status; network and parse
     * errors are thrown to the caller.
     */
    private fun postJson(url: String, body: String, form: Boolean = false): JSONObject? {
        val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 5000; readTimeout = 5000; doOutput = true
            setRequestProperty("Content-Type", if (form) "application/x-www-form-urlencoded"
                else "application/json; charset=utf-8")
        }
        try {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
            if (conn.responseCode != 200) return null
            return JSONObject(conn.inputStream.bufferedReader().readText())
        } finally { conn.disconnect() }
    }

    /** Anonymous-auth token (or refresh grant of the stored refresh token). */
    @Synchronized
    fun token(): String? {
        val now = System.currentTimeMillis()
        // The token is reused while more than 60 s remain, e.g. an expiry at 3,600,000 ms is
        // reused until now reaches 3,540,000.
        idToken?.let { if (now < tokenExpiresAt - 60_000) return it }
        if (now - lastSignInFailAt < 60_000) return null
        val cfg = LocalStore.loadConfig()
        val refresh = cfg["cloudRefreshToken"] ?: ""
        // Any exception from either call lands in the catch below and counts as a sign-in failure.
        return try {
            val refreshed = if (refresh.isNotBlank()) postJson(
                authBase + "securetoken.googleapis.com/v1/token?key=YOUR_FIREBASE_API_KEY",
                "grant_type=refresh_token&refresh_token=" + urlEncode(refresh), form = true)
            else null
            // A failed refresh grant falls back to a fresh anonymous sign-up.
            val (t, r, exp, u) = if (refreshed != null) listOf(
                refreshed.optString("id_token"), refreshed.optString("refresh_token"),
                refreshed.optString("expires_in"), refreshed.optString("user_id"))
            else {
                // Sign-up reports the same four values under other names; a non-200 here records
                // the failure time and returns null.
                val created = postJson(
                    authBase + "identitytoolkit.googleapis.com/v1/accounts:signUp?key=YOUR_FIREBASE_API_KEY",
                    "{\"returnSecureToken\":true}")
                    ?: run { lastSignInFailAt = now; return null }
                listOf(created.optString("idToken"), created.optString("refreshToken"),
                    created.optString("expiresIn"), created.optString("localId"))
            }
            // optString yields an empty string for a missing field, so a response without a token
            // is a failure.
            if (t.isBlank()) { lastSignInFailAt = now; return null }
            idToken = t
            // The expiry is in seconds, so "3600" gives now + 3,600,000 ms; an unparsable value
            // also falls back to 3600.
            tokenExpiresAt = now + (exp.toLongOrNull() ?: 3600L) * 1000
            uid = u
            // Config is written only when the refresh token or uid changed.
            if (r != refresh || cfg["cloudUid"] != u)
                LocalStore.updateConfig(mapOf("cloudRefreshToken" to r, "cloudUid" to u))
            idToken
        } catch (e: Exception) { lastSignInFailAt = now; null }
    }

    /**
     * A change in uid, store, role or login key makes the saved marker stale, so ensureMember
     * joins again.
     */
    private fun memberMarker(store: String, role: String, loginKey: String) =
        "$uid|$store|$role|$loginKey"

    @Synchronized
    fun join(store: String, key: String, loginKey: String): Boolean {
        val t = token() ?: return false
        val role = if (loginKey.isBlank()) "owner" else "branch"
        val body = JSONObject().put("role", role).put("key", key.trim())
            .put("device", "pc").put("joinedAt", System.currentTimeMillis())
        if (loginKey.isNotBlank()) body.put("loginKey", loginKey)
        // PUT replaces the whole member node at stores/<store>/members/<uid>.
        val code = request("stores/$store/members/$uid", "PUT", body.toString(), t).first
        // The marker is saved only on success, so a failed join is retried by a later
        // ensureMember.
        if (code == 200)
            LocalStore.updateConfig(mapOf("cloudMember" to memberMarker(store, role, loginKey)))
        return code == 200
    }

    fun ensureMember() {
        val store = storeKey
        if (store.isBlank() || password.isBlank()) return
        token() ?: return
        // This unlocked check returns early in the usual already-joined case.
        if (LocalStore.getConfig("cloudMember") ==
            memberMarker(store, if (branchLoginKey.isBlank()) "owner" else "branch", branchLoginKey)) return
        // Concurrent callers within 15 s get past the marker check, but only the first one reaches
        // join.
        synchronized(this) {
            val now = System.currentTimeMillis()
            if (now - lastJoinAttemptAt < 15_000) return
            lastJoinAttemptAt = now
        }
        join(store, password, branchLoginKey)
    }

    /** Conditional (ETag) GET. */
    fun getConditional(path: String, token: String?, etag: String?): Triple<Int, String?, String?> {
        // With both values set the query is "ns=…&auth=…"; with neither, no '?' is added.
        val q = listOfNotNull(dbNamespace?.let { "ns=$it" }, token?.let { "auth=$it" }).joinToString("&")
        val conn = (URI(dbBase + "/" + path + ".json" + if (q.isEmpty()) "" else "?$q")
            .toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 3000; readTimeout = 3000
            setRequestProperty("X-Firebase-ETag", "true")
            // Only a 200 yields a body; other codes return just the status and any ETag header.
            if (!etag.isNullOrBlank()) setRequestProperty("If-None-Match", etag)
        }
        try {
            val code = conn.responseCode
            val newEtag = conn.getHeaderField("ETag")
            // A blank body or the JSON literal null (empty location) both come back as a null
            // body.
            val body = if (code == 200) conn.inputStream.bufferedReader().readText()
                .takeIf { it.isNotBlank() && it != "null" } else null
            return Triple(code, body, newEtag)
        } finally { conn.disconnect() }
    }

    fun request(path: String, method: String, body: String?, token: String?): Pair<Int, String?> {
        val q = listOfNotNull(dbNamespace?.let { "ns=$it" }, token?.let { "auth=$it" }).joinToString("&")
        val conn = (URI(dbBase + "/" + path + ".json" + if (q.isEmpty()) "" else "?$q")
            .toURL().openConnection() as HttpURLConnection).apply {
            // HttpURLConnection rejects PATCH as a request method, so it goes as POST with an
            // override header.
            if (method == "PATCH") {
                requestMethod = "POST"; setRequestProperty("X-HTTP-Method-Override", "PATCH")
            } else requestMethod = method
            connectTimeout = 3000; readTimeout = 3000
        }
        try {
            // A request without a body, such as a GET or DELETE, opens no output stream.
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
            }
            val code = conn.responseCode
            val resp = if (code == 200) conn.inputStream.bufferedReader().readText()
                .takeIf { it.isNotBlank() && it != "null" } else null
            return code to resp
        } finally { conn.disconnect() }
    }
}
