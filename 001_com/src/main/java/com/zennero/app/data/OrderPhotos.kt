/*
 * Takes pictures from every enabled camera after an order button press, keeps them in a local
 * folder, and sends them with a text summary. capture checks the settings on the caller's thread,
 * then hands the fetching and sending to a daemon thread and returns at once. Each Telegram target
 * gets up to three tries, and e-mail is used only when no Telegram target succeeded. saveLocal
 * writes and prunes the folder under one lock, because overlapping captures run on separate
 * threads.
 */
package com.zennero.app.data

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Takes pictures from the enabled IP cameras when an order button is pressed,
 * keeps them locally for a week, and sends them via Telegram or, failing that,
 * by e-mail.
 */
object OrderPhotos {

    /**
     * Guards the write and the pruning in saveLocal against capture threads running at the same
     * time.
     */
    private val lock = Any()

    private fun dir(): File = File(AppPaths.dataDir("order-photos"), "")

    /** Fire-and-forget: the pictures are taken and sent on a background thread. */
    fun capture(
        email: String,
        action: String,
        orderId: String,
        source: String,
        total: String,
        staff: String,
        items: String,
        shop: String,
    ) {
        // If the settings cannot be loaded, capture returns without taking pictures or logging
        // anything.
        val cfg = try {
            CameraSettingsStore.load()
        } catch (_: Exception) {
            return
        }
        if (!cfg.enabled) return
        val active = cfg.cameras.filter { it.enabled }
        if (active.isEmpty()) return

        // As a daemon thread it does not keep the JVM alive, so sending can stop when the process
        // exits.
        Thread {
            try {
                val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date())
                val shots = mutableListOf<Pair<String, ByteArray>>()
                for (cam in active) {
                    try {
                        val bytes = CameraSnapshot.fetch(cam)
                        // For example, "Open Drawer!" becomes "Open-Drawer-" and then
                        // "Open-Drawer" once trim removes the dashes at the ends.
                        val safeAction = action.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-')
                        // A blank order id, or one with no allowed characters left, is named
                        // "drawer".
                        val safeOrder = orderId.replace(Regex("[^A-Za-z0-9_-]"), "").ifBlank { "drawer" }
                        val fileName =
                            "${safeOrder}_${safeAction}_${System.currentTimeMillis() % 100000}_${cam.name.replace(Regex("[^A-Za-z0-9_-]"), "_")}.jpg"
                        shots.add(fileName to bytes)
                        saveLocal(fileName, bytes)
                    } catch (e: Exception) {
                        // A failing camera is logged, and the remaining cameras are still tried.
                        HealthLog.error("Camera ${cam.name}: ${e.message}")
                    }
                }
                // Nothing is sent if no camera returned a picture.
                if (shots.isEmpty()) return@Thread

                // Stops when mail is not ready and Telegram has no main copy; the pictures stay on
                // disk.
                if (!cfg.mail.ready && TelegramRoutes.mainCopy() == null) {
                    HealthLog.error("Order photos saved, but no e-mail address is set and Telegram is not connected (Settings > IP Cameras > Send Message / Telegram).")
                    return@Thread
                }

                val body =
                    "$shop\nButton pressed: $action\n" +
                    (if (orderId.isBlank()) "" else "Order $orderId \u00b7 $source\n") +
                    "Total: $total\nTime: $now\nBy: $staff\n\nItems:\n$items"
                val subject = "$shop \u00b7 $action" +
                    (if (orderId.isBlank()) "" else " \u00b7 order $orderId") +
                    " \u00b7 $total"

                // Send to every Telegram target.
                var tgSent = false
                for (t in TelegramRoutes.targets(cfg.mail)) {
                    var lastErr: Exception? = null
                    var ok = false
                    // Waits 5, 10 and 15 seconds after the first, second and third failed
                    // attempts.
                    for (attempt in 0 until 3) {
                        try {
                            TelegramBot.send(t.token, t.chat, subject + "\n\n" + body, shots)
                            ok = true
                            break
                        } catch (e: Exception) {
                            lastErr = e
                            Thread.sleep(5000L * (attempt + 1))
                        }
                    }
                    // One successful target is enough to skip the e-mail fallback.
                    if (ok) {
                        tgSent = true
                        SendLog.add("telegram", subject, true, "${shots.size} picture(s) to Telegram ID ${t.chat}")
                    } else {
                        HealthLog.error("Order photo Telegram failed: ${lastErr?.message}")
                        SendLog.add("telegram", subject, false, lastErr?.message.orEmpty())
                    }
                }

                // E-mail fallback only if Telegram wasn't delivered.
                if (!tgSent && cfg.mail.recipients.isNotEmpty()) {
                    var lastErr: Exception? = null
                    var sent = false
                    for (attempt in 0 until 3) {
                        try {
                            // The second argument is "android" when AppPaths.dataRoot is set, and
                            // "pc" otherwise.
                            ServerMail.send(email, if (AppPaths.dataRoot != null) "android" else "pc", cfg.mail.recipients, subject, body, shots)
                            sent = true
                            break
                        } catch (e: Exception) {
                            lastErr = e
                            // A permanent error ends the retries; other errors wait 20 s and then
                            // 40 s before the next try.
                            if (isPermanentMailError(e)) break
                            Thread.sleep(20000L * (attempt + 1))
                        }
                    }
                    if (sent) {
                        SendLog.add("email", subject, true, "${shots.size} picture(s) to ${cfg.mail.recipients.joinToString()}")
                    } else {
                        HealthLog.error("Order photo mail failed: ${lastErr?.message}")
                        SendLog.add("email", subject, false, lastErr?.message.orEmpty())
                    }
                }
            } catch (e: Exception) {
                HealthLog.error("Order photos: ${e.message}")
            }
        }.apply { isDaemon = true }.start()
    }

    private fun saveLocal(name: String, bytes: ByteArray) {
        synchronized(lock) {
            val d = dir().apply { mkdirs() }
            File(d, name).writeBytes(bytes)
            // Seven days is 604,800,000 ms, so files last modified before that are removed.
            val cutoff = System.currentTimeMillis() - 7L * 86_400_000L
            // If listFiles returns null, no pruning happens.
            d.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
        }
    }
}
