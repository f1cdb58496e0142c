/*
 * Delivers a PDF report through Telegram bots and then through the server mail endpoint, and hands
 * a combined outcome text to done. sendPdf reads settings and picks targets on the caller's
 * thread. File reading, retries and logging then all run on one daemon thread. Each channel's
 * result goes to SendLog, and failures also go to HealthLog. done gets one line per Telegram
 * target, plus one line for e-mail when any recipients remain.
 */
package com.zennero.app.data

import java.io.File

/**
 * Sends a report (PDF) to the configured Telegram chat(s) and report e-mail
 * recipients on a background thread. If Telegram sends successfully, the own
 * e-mail recipients are skipped to avoid duplicates. The outcome text is passed to [done].
 */
object BossMail {

    fun sendPdf(
        email: String, shop: String, subject: String, text: String,
        pdfPath: String, extraTo: List<String> = emptyList(),
        done: (String) -> Unit
    ) {
        // A settings load failure counts as no configuration, so own recipients become empty and a
        // null mail section is passed to the route lookup.
        val cfg = try { CameraSettingsStore.load() } catch (_: Exception) { null }
        val tgTargets = TelegramRoutes.targets(cfg?.mail)
        val tgReady = tgTargets.isNotEmpty()
        val own = cfg?.mail?.recipients ?: emptyList()
        // When a main copy route exists, extraTo is dropped entirely. Otherwise only entries
        // containing "@" are kept.
        val copies = if (TelegramRoutes.mainCopy() != null) emptyList() else extraTo.filter { it.contains("@") }
        if (!tgReady && own.isEmpty() && copies.isEmpty()) {
            // This early exit calls done synchronously on the caller's thread, while every other
            // outcome reaches done from the worker thread.
            done("No Telegram or report e-mail set. Add one in Settings > IP Cameras > Telegram (or Send Message for an e-mail)."); return
        }
        Thread {
            try {
                val file = File(pdfPath)
                // The file is read once, and the same bytes are reused for every Telegram target
                // and for the e-mail. A read failure lands in the outer catch.
                val bytes = file.readBytes()
                val results = mutableListOf<String>()

                // Becomes true if at least one target succeeds, so with two targets where one
                // fails, the own e-mail recipients are still skipped.
                var tgOk = false
                for (t in tgTargets) {
                    var sentTg = false
                    var err: Exception? = null
                    // Allows three attempts per target, sleeping 5 s after the first failure and
                    // 10 s after the second, with no sleep after the last.
                    for (attempt in 0..2) {
                        try {
                            TelegramBot.sendDocument(t.token, t.chat, "$shop · $subject\n\n$text",
                                file.name, bytes)
                            sentTg = true; err = null; break
                        } catch (e: Exception) { err = e; if (attempt < 2) Thread.sleep(5000L * (attempt + 1)) }
                    }
                    if (sentTg) {
                        tgOk = true
                        SendLog.add("telegram", subject, true, "Telegram ID ${t.chat}")
                        results.add("✈️ $subject sent to Telegram (PDF attached).")
                    } else {
                        HealthLog.error("Telegram report '$subject' failed: ${err?.message}")
                        SendLog.add("telegram", subject, false, err?.message ?: "")
                        results.add("⚠️ Telegram failed: ${err?.message}")
                    }
                }

                // When Telegram delivered, do not also e-mail the own recipients.
                val to = (if (tgReady && tgOk) emptyList() else own) + copies
                // Duplicates are removed before capping at five. For example, own [a@x] plus
                // copies [a@x, b@y] gives [a@x, b@y].
                val toClean = to.distinct().take(5)
                if (toClean.isNotEmpty()) {
                    var ok = false; var lastErr: Exception? = null
                    // Retry up to three times unless the error is permanent.
                    for (attempt in 0..2) {
                        try {
                            // The platform argument is "android" when AppPaths.dataRoot is set,
                            // otherwise "pc".
                            ServerMail.sendDocuments(
                                email, if (AppPaths.dataRoot != null) "android" else "pc", toClean, "$shop · $subject", text,
                                listOf(file.name to bytes)
                            )
                            ok = true; lastErr = null; break
                        } catch (e: Exception) {
                            lastErr = e
                            // A SERVER_OLD reply or a permanent error stops retrying at once.
                            // Other errors wait 15 s, then 30 s.
                            if (e.message?.startsWith("SERVER_OLD") == true || isPermanentMailError(e)) break
                            if (attempt < 2) Thread.sleep(15000L * (attempt + 1))
                        }
                    }
                    if (ok) {
                        SendLog.add("email", subject, true, toClean.joinToString())
                        results.add("📧 $subject sent to ${toClean.joinToString()} (PDF attached).")
                    } else {
                        HealthLog.error("Boss mail '$subject' failed: ${lastErr?.message}")
                        // The SERVER_OLD prefix is stripped so the logged and shown reason reads
                        // as plain text. A reason containing "suspended" gets the hosting-specific
                        // message.
                        val why = lastErr?.message?.removePrefix("SERVER_OLD: ") ?: ""
                        SendLog.add("email", subject, false, why)
                        results.add(
                            if (why.lowercase().contains("suspended"))
                                "⚠️ The mail server (hosting) has suspended outgoing mail, so the report was not e-mailed. Ask the hosting company to lift it. $why"
                            else "⚠️ Could not e-mail the boss: $why"
                        )
                    }
                }
                done(results.joinToString("\n"))
            } catch (e: Exception) {
                HealthLog.error("Boss report '$subject': ${e.message}")
                // Errors outside the per-channel loops are logged under telegram when any Telegram
                // target existed, else under email. Their message replaces all partial results.
                SendLog.add(if (tgReady) "telegram" else "email", subject, false, e.message ?: "")
                done("⚠️ Could not send the report: ${e.message}")
            }
        }.apply { isDaemon = true }.start()
    }
}
