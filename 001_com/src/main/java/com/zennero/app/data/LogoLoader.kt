package com.zennero.app.data

import androidx.compose.ui.graphics.ImageBitmap

import java.io.File

/**
 * Decodes logo bitmaps and keeps them in a small LRU cache (at most 150 entries).
 */
object LogoLoader {

    /** Platform decoder that turns a file path into a bitmap. */
    @Volatile var decoder: ((String) -> ImageBitmap?)? = null

    /** Optional app-level default logo. */
    @Volatile var defaultLogo: ImageBitmap? = null

    // access-ordered map, so the least recently used entry is evicted first
    private val cache = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        // Runs after each insert, so the map briefly holds 151 entries and then drops the least
        // recently used one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?): Boolean =
            size > 150
    }

    private fun key(path: String): String {
        // include mtime so changed file invalidates the cache
        val mtime = try { File(path).lastModified() } catch (_: Throwable) { 0L }
        // A missing file yields mtime 0.
        return "$path|$mtime"
    }

    /** Cheap O(1) lookup. Never decodes. */
    fun cached(path: String?): ImageBitmap? {
        if (path.isNullOrBlank()) return null
        return synchronized(cache) { cache[key(path)] }
    }

    /** Decode + cache (call from IO thread). Returns null if decoding fails. */
    fun load(path: String?): ImageBitmap? {
        if (path.isNullOrBlank()) return null
        val k = key(path)
        // The lock is not held while decoding, so two callers may decode the same path; the later
        // put wins.
        synchronized(cache) { cache[k]?.let { return it } }
        // Failures and a null decoder are not cached, so the next call retries.
        val bmp = try { decoder?.invoke(path) } catch (_: Throwable) { null }
        if (bmp != null) synchronized(cache) { cache[k] = bmp }
        return bmp
    }
}
