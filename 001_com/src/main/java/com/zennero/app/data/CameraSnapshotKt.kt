/*
 * Holds helpers for report delivery: a check that sorts mail errors into permanent ones by words
 * in the message, and a test send for BossMail. sendTest loads the camera settings and, on a
 * daemon thread, sends to every Telegram target, or else one test e-mail. It logs each attempt in
 * SendLog and passes a summary to done.
 */
@file:JvmName("CameraSnapshotKt")

package com.zennero.app.data

/**
 * The message is lowercased before matching, so "Mailbox Suspended" counts as permanent. A null
 * message is never permanent.
 */
fun isPermanentMailError(e: Exception): Boolean {
    val m = (e.message ?: "").lowercase()
    return m.contains("suspended") || m.contains("550") ||
        m.contains("rejected") || m.contains("blocked")
}

/**
 * Sends a short test message to the configured Telegram chats, or else a
 * test e-mail to the report addresses, and reports through [done] what
 * worked and what failed.
 */
fun BossMail.sendTest(email: String, shop: String, done: (String) -> Unit) {
    // If the settings cannot be loaded, cfg is null and the recipient list is empty.
    val cfg = try { CameraSettingsStore.load() } catch (e: Exception) { null }
    val to = cfg?.mail?.recipients ?: emptyList()
    val tg = TelegramRoutes.targets(cfg?.mail).isNotEmpty()
    // Here done runs on the calling thread; in every other path it runs on the background thread.
    if (!tg && to.isEmpty()) {
        done("No Telegram or report e-mail set. Add one first."); return
    }
    Thread {
        // Telegram takes precedence: when any target exists, no e-mail is sent.
        if (tg) {
            val lines = ArrayList<String>()
            for (t in TelegramRoutes.targets(cfg?.mail)) {
                try {
                    TelegramBot.sendText(t.token, t.chat,
                        "\u2705 Test from your POS (" + shop + "). Reports will arrive here.")
                    SendLog.add("telegram", "Test message", true, "Telegram ID " + t.chat)
                    lines.add("\u2705 Test message sent to Telegram (ID ${t.chat}).")
                } catch (e: Exception) {
                    SendLog.add("telegram", "Test message", false, e.message ?: "")
                    lines.add("\u26a0\ufe0f Telegram test failed (ID ${t.chat}): ${e.message}")
                }
            }
            done(lines.joinToString("\n"))
            return@Thread
        }
        try {
            val sample = "This is a test from your POS (" + shop +
                "). If you can read it, the reports will reach this address."
            ServerMail.sendDocuments(email,
                if (AppPaths.dataRoot != null) "android" else "pc",
                to,
                "$shop \u00b7 test e-mail",
                "Test e-mail from RPOS.",
                listOf("test.txt" to sample.toByteArray()))
            SendLog.add("email", "Test e-mail", true, to.joinToString())
            done("\u2705 Test e-mail sent to ${to.joinToString()}. Check the inbox (and the spam folder).")
        } catch (e: Exception) {
            HealthLog.error("Test mail: " + e.message)
            // The SERVER_OLD: prefix is stripped before the message is logged or shown.
            SendLog.add("email", "Test e-mail", false, e.message?.removePrefix("SERVER_OLD: ") ?: "")
            done("\u26a0\ufe0f Could not send: " + e.message?.removePrefix("SERVER_OLD: "))
        }
    }.apply { isDaemon = true }.start()
}
