package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * HealthLog — tiny ring buffer of recent errors from this process, plus
 * capture of the last uncaught crash.
 */
object HealthLog {
    private const val MAX = 8
    private val errors = ArrayDeque<Pair<Long, String>>()

    fun error(message: String) {
        synchronized(errors) {
            // The message is cut before the de-dupe check, so messages that differ only after 160
            // characters count as repeats.
            val text = message.take(160)
            // De-dupe consecutive identical messages.
            if (errors.lastOrNull()?.second == text) return
            errors.addLast(System.currentTimeMillis() to text)
            // Only the 8 newest entries are kept.
            while (errors.size > MAX) errors.removeFirst()
        }
    }

    fun recent(): JSONArray {
        val a = JSONArray()
        synchronized(errors) {
            for ((at, msg) in errors) a.put(JSONObject().put("at", at).put("msg", msg))
        }
        return a
    }

    // Persist the most recent uncaught crash so it survives the process death
    // and can be read on the next launch.
    fun installCrashCapture() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                val top = ex.stackTrace.firstOrNull { it.className.startsWith("com.zennero") }
                val where = top?.let { " at ${it.fileName}:${it.lineNumber}" } ?: ""
                val msg = "${ex.javaClass.simpleName}: ${ex.message ?: ""}$where".take(200)
                LocalStore.updateConfig(mapOf("lastCrash" to msg, "lastCrashAt" to System.currentTimeMillis().toString()))
            } catch (_: Throwable) { }
            // Passing the crash on to the earlier handler keeps the normal crash behaviour.
            prev?.uncaughtException(thread, ex)
        }
    }

    /** The last crash, if any: (epochMs, summary). */
    fun lastCrash(): Pair<Long, String>? {
        val cfg = LocalStore.loadConfig()
        val msg = cfg["lastCrash"] ?: ""
        val at = cfg["lastCrashAt"]?.toLongOrNull() ?: 0L
        // Both fields are required. A missing or unparsable time gives null.
        return if (msg.isNotBlank() && at != 0L) at to msg else null
    }
}
