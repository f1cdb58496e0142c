/*
 * Fetches a JSON version manifest and downloads the installer for the running platform. check
 * reads the manifest, picks the android, windows7 or windows URL, and compares the latest field
 * with CURRENT_VERSION through isNewer. download takes a URL only when its scheme and host match
 * the manifest's. The platform is inferred from AppPaths.dataRoot, so any injected root must be
 * set before checking.
 */
package com.zennero.app.data

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject

/**
 * 应用内更新（跨平台）：拉取版本清单比对版本，下载对应平台安装包。
 * 含：最低支持版本(minimum)强制更新标记。
 */
object AppUpdate {
    /** 当前应用版本号 */
    const val CURRENT_VERSION = "1.0.126"
    const val VERSION_URL = "https://updates.example/version.json"
    /** The version file: the `updateUrl` setting, else [VERSION_URL]. */
    private val versionUrl: String get() = HostSettings.get("updateUrl", null) ?: VERSION_URL

    /**
     * A non-null dataRoot is treated as running on Android.
     */
    private val isAndroid: Boolean get() = AppPaths.dataRoot != null
    private val isWin7Edition: Boolean
        get() {
            if (isAndroid) return false
            // An unreadable Java version counts as 21. Below 21 the OS is not inspected and the
            // result is true. From 21 up, only Windows below major version 10 qualifies, e.g.
            // os.version 6.1 gives 6.
            val javaMajor = System.getProperty("java.specification.version")
                ?.substringBefore('.')?.toIntOrNull() ?: 21
            if (javaMajor >= 21) {
                val os = System.getProperty("os.name").orEmpty()
                if (!os.startsWith("Windows")) return false
                val major = System.getProperty("os.version").orEmpty().substringBefore('.').toIntOrNull() ?: 10
                if (major >= 10) return false
            }
            return true
        }

    /** candidate 是否比 current 新（逐段数字比较，非数字按 0） */
    fun isNewer(candidate: String, current: String): Boolean {
        val pa = candidate.trim().split('.').map { it.toIntOrNull() ?: 0 }
        val pb = current.trim().split('.').map { it.toIntOrNull() ?: 0 }
        // Missing segments count as 0, so 1.0 equals 1.0.0. For 1.0.126 against 1.0.99, the third
        // segment decides it: 126 > 99.
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /** 检查更新；有新版本返回信息，已最新或失败返回 null */
    fun check(): UpdateInfo? = try {
        // The timestamp parameter and no-cache header keep caches from serving an old manifest.
        val conn = (URI("$versionUrl?t=${System.currentTimeMillis()}").toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("Cache-Control", "no-cache")
        }
        val text = try {
            if (conn.responseCode != 200) null
            else conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
        text?.let {
            // A leading byte-order mark is stripped before parsing.
            val json = JSONObject(it.trimStart('\uFEFF'))
            val latest = json.optString("latest")
            val url = json.optString(when {
                isAndroid -> "android"
                isWin7Edition -> "windows7"
                else -> "windows"
            })
            if (latest.isNotBlank() && url.isNotBlank() && isNewer(latest, CURRENT_VERSION)) {
                // Notes are capped at 300 characters. The last argument is true when a non-blank
                // minimum is itself newer than this build.
                UpdateInfo(latest, json.optString("notes").take(300), url, json.optString("minimum").let { it.isNotBlank() && isNewer(it, CURRENT_VERSION) })
            } else null
        }
    } catch (_: Exception) {
        // Network, URI and JSON failures all give null, which looks the same as being up to date.
        null
    }

    /**
     * 下载安装包（协议与域须与版本清单相同，默认即 HTTPS），分块写盘并回报进度百分比。
     * 成功返回 true。
     */
    fun download(url: String, target: File, onProgress: (Int) -> Unit): Boolean {
        val u = URI(url)
        // 仅允许与清单同协议（默认 HTTPS）且同域
        if (u.scheme != URI(versionUrl).scheme || u.host != URI(versionUrl).host) return false
        // Bytes go to a .part sibling so target is only replaced by a finished download.
        val part = File(target.parentFile, target.name + ".part")
        val conn = u.toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 15000; conn.readTimeout = 60_000
        return try {
            // Returning inside try still runs finally, which disconnects and removes the partial
            // file.
            if (conn.responseCode != 200) return false
            val total = conn.contentLengthLong
            var done = 0L
            var lastPct = -1
            conn.inputStream.use { input ->
                FileOutputStream(part).use { out ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n); done += n
                        // Progress is reported only when a content length is known and the whole
                        // percent changes, e.g. 32768 of 65536 bytes reports 50.
                        if (total > 0) { val pct = ((done * 100) / total).toInt(); if (pct != lastPct) { lastPct = pct; onProgress(pct) } }
                    }
                }
            }
            // Without a content length, whatever arrived is accepted.
            if (total > 0 && done != total) return false  // 下载不完整
            // The existing target is removed first, and the result of the rename is the method's
            // result.
            target.delete()
            part.renameTo(target)
        } catch (e: Exception) {
            e.printStackTrace(); false
        } finally {
            // After a successful rename, part no longer exists, so this delete only matters on
            // failure paths.
            conn.disconnect(); part.delete()
        }
    }
}
