package com.zennero.app.data

import java.io.File
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * A single background thread that coalesces rapid changes to the same key
 * (it holds only the LATEST job per key and runs it after a short delay), so a
 * burst of edits causes ONE write. A JVM shutdown hook runs flushAll() so pending
 * jobs are still executed when the JVM shuts down.
 */
object BackgroundWriter {
    private const val DELAY_MS = 300L
    /**
     * A daemon thread does not keep the JVM alive, so pending jobs rely on the shutdown hook.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "rpos-writer").apply { isDaemon = true }
    }
    private val pending = LinkedHashMap<String, () -> Unit>()
    private val timers = HashMap<String, ScheduledFuture<*>>()

    init {
        // Last-chance flush when the JVM shuts down while jobs are still pending.
        Runtime.getRuntime().addShutdownHook(Thread { flushAll() })
    }

    /** Queue [job] for [key], replacing any previous pending job for that key, and run it
     *  on the background thread DELAY_MS later. */
    fun submit(key: String, job: () -> Unit) {
        synchronized(pending) {
            pending[key] = job
            timers[key]?.cancel(false)
            // Each new submit cancels the previous timer. Edits arriving less than 300 ms apart
            // therefore keep pushing the write back. cancel(false) lets a job that is already
            // running finish.
            timers[key] = executor.schedule({ run(key) }, DELAY_MS, TimeUnit.MILLISECONDS)
        }
    }

    /** Run the pending job for [key] now, on the calling thread. */
    fun flush(key: String) = run(key)

    /** Run every pending job now (also used by the shutdown hook). */
    fun flushAll() {
        val keys = synchronized(pending) { pending.keys.toList() }
        keys.forEach { run(it) }
    }

    private fun run(key: String) {
        // The job is removed under the lock, so a timer and a flush cannot both get it. It then
        // runs outside the lock, so submit is not blocked while it executes.
        val job = synchronized(pending) {
            timers.remove(key)?.cancel(false)
            pending.remove(key)
        } ?: return
        // A failed job is only printed and is not queued again.
        try { job() } catch (e: Exception) { e.printStackTrace() }
    }

    /** Write [text] to [file] atomically: write to a temp file, then rename over the target. */
    fun writeAtomic(file: File, text: String) {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(text, Charsets.UTF_8)
        // If the rename fails, for example because the target exists on some platforms, the target
        // is deleted and the rename retried. Between those two steps the target file is absent.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}
