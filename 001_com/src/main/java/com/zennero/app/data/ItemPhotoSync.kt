/*
 * Keeps item photos in step with a server by comparing per-item version numbers: newer local files
 * are uploaded, newer remote ones are downloaded, and remote tombstones remove local files. sync
 * does not run at once. It stores the latest request and lets one daemon worker run it, and the
 * worker repeats while newer requests arrive during a pass. run lists remote versions, uploads,
 * fetches wanted photos in batches, deletes removed files, then reports both through onChanged.
 * delete queues a tombstone on the same single-thread executor, so it never overlaps a sync pass.
 */
package com.zennero.app.data

import java.io.File
import java.util.Base64
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

object ItemPhotoSync {

    /**
     * A single thread means uploads, downloads and deletes never run at the same time; as a daemon
     * it does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "rpos-item-photos").apply { isDaemon = true } }
    private val running = AtomicBoolean(false)
    private val again = AtomicBoolean(false)
    /**
     * Holds only the newest request, so an earlier request that has not started yet is replaced
     * and never runs.
     */
    private val pending = AtomicReference<() -> Unit>()

    private const val ENDPOINT = "item-photos.php"
    private const val MAX_UPLOAD_BYTES = 250_000
    private const val BATCH = 8

    private class Remote(val version: Long, val deleted: Boolean)

    private fun storeKey(email: String) = email.trim().replace(".", "_")

    /**
     * Gives back the reply only on HTTP 200 with "ok" true; any other status, a missing flag or an
     * exception yields null, which callers treat as a skipped step.
     */
    private fun call(email: String, token: String, action: String, extra: JSONObject.() -> Unit = {}): JSONObject? {
        return try {
            val body = JSONObject().put("store", storeKey(email)).put("token", token).put("action", action).apply(extra)
            val (code, json) = ServerBackup.post(ENDPOINT, body)
            if (code == 200 && json?.optBoolean("ok") == true) json else null
        } catch (e: Exception) {
            null
        }
    }

    fun sync(email: String, token: String, localImages: Map<String, String>, menuIds: Set<String>, qrId: String = "", onChanged: (Map<String, String>, Set<String>) -> Unit) {
        if (email.isBlank() || token.isBlank() || menuIds.isEmpty()) return
        // The job and the again flag are set before claiming running, so a worker that is just
        // finishing sees again and claims running itself instead of losing the request.
        pending.set { run(email, token, localImages, menuIds, qrId, onChanged) }
        again.set(true)
        if (!running.compareAndSet(false, true)) return
        executor.submit {
            do {
                try {
                    again.set(false)
                    try { pending.get()?.invoke() } catch (e: Exception) { e.printStackTrace() }
                } finally {
                    running.set(false)
                }
            } while (again.get() && running.compareAndSet(false, true))
        }
    }

    private fun run(email: String, token: String, localImages: Map<String, String>, menuIds: Set<String>, qrId: String, onChanged: (Map<String, String>, Set<String>) -> Unit) {
        // The qr call's reply is ignored; only a failed listing stops the pass.
        if (qrId.isNotBlank()) call(email, token, "qr") { put("qr", qrId) }
        val listing = call(email, token, "list") ?: return
        val photos = listing.optJSONObject("photos") ?: JSONObject()
        val remote = HashMap<String, Remote>()
        photos.keys().forEach { id -> photos.optJSONObject(id)?.let { remote[id] = Remote(it.optLong("v"), it.optInt("del") == 1) } }

        val removed = HashSet<String>()
        localImages.forEach { (id, path) ->
            val file = File(path)
            if (!file.exists()) return@forEach
            val localVersion = ItemImages.versionOf(file)
            val r = remote[id]
            // A tombstone wins when its version is at least the local one: remote v=5 deleted with
            // local v=5 removes the item, while local v=6 keeps it.
            if (r != null && r.deleted && r.version >= localVersion) { removed += id; return@forEach }
            if (id !in menuIds) return@forEach
            // Ids outside menuIds are never uploaded, and an upload happens only when the server
            // has no entry or an older version.
            if (r == null || r.version < localVersion) upload(email, token, id, file, localVersion)
        }

        val wanted = remote.filter { (id, r) ->
            if (r.deleted || id !in menuIds) return@filter false
            val local = localImages[id]?.let(::File)?.takeIf { it.exists() }
            // A download is wanted when the file is missing locally or the local version is older
            // than the remote one.
            local == null || ItemImages.versionOf(local) < r.version
        }.keys.toList()

        val downloads = LinkedHashMap<String, String>()
        wanted.chunked(BATCH).forEach { ids ->
            val reply = call(email, token, "get") { put("ids", JSONArray(ids)) } ?: return@forEach
            val got = reply.optJSONObject("photos") ?: return@forEach
            got.keys().forEach { id ->
                val o = got.optJSONObject(id) ?: return@forEach
                val raw = try { Base64.getDecoder().decode(o.optString("data")) } catch (e: Exception) { return@forEach }
                // Decoded payloads under 4 bytes are dropped rather than stored.
                if (raw.size < 4) return@forEach
                downloads[id] = ItemImages.storeBytes(id, o.optLong("v"), raw).absolutePath
            }
        }

        removed.forEach { ItemImages.deleteFiles(it) }
        // The callback fires once per pass, and only when something was downloaded or removed.
        if (downloads.isNotEmpty() || removed.isNotEmpty()) onChanged(downloads, removed)
    }

    private fun upload(email: String, token: String, id: String, file: File, version: Long) {
        val data: File
        val scratch: File?
        if (file.length() <= MAX_UPLOAD_BYTES) {
            data = file; scratch = null
        } else {
            // Oversized photos are shrunk into a temporary file before upload.
            scratch = File(file.parentFile, "upload_tmp_${System.nanoTime()}.jpg")
            // A missing thumbnailer, an exception or a result over 300000 bytes abandons this
            // upload.
            val ok = try { ItemImages.thumbnailer?.invoke(file, scratch, 480) == true } catch (e: Throwable) { false }
            if (!ok || scratch.length() > 300_000L) { scratch.delete(); return }
            data = scratch
        }
        try {
            val b64 = Base64.getEncoder().encodeToString(data.readBytes())
            call(email, token, "put") { put("id", id).put("v", version).put("data", b64) }
        } finally {
            scratch?.delete()
        }
    }

    fun delete(email: String, token: String, itemId: String) {
        if (email.isBlank() || token.isBlank()) return
        // The current time in milliseconds is sent as the tombstone's version.
        executor.submit { call(email, token, "delete") { put("id", itemId).put("v", System.currentTimeMillis()) } }
    }
}
