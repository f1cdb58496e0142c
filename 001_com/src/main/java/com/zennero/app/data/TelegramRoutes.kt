package com.zennero.app.data

import org.json.JSONObject

/** Each shop sends its own Telegram. The mirror reads the connector shop's
 *  Telegram if it published one. */
object TelegramRoutes {

    data class Target(val token: String, val chat: String)

    /** The Telegram the connector shop published for mirrors. */
    fun mainCopy(): Target? = try {
        /**
         * A missing key gives an empty string, which JSONObject rejects, so no published copy
         * yields null.
         */
        val o = org.json.JSONObject(LocalStore.loadConfig()["mainTg"].orEmpty())
        Target(o.optString("t"), o.optString("c")).takeIf { it.token.isNotBlank() && it.chat.isNotBlank() }
    } catch (_: Exception) { null }

    /**
     * Everywhere this shop sends a report: its own Telegram (if it has one),
     * plus the published main copy unless it is the same one.
     */
    fun targets(own: MailSettings?): List<Target> = buildList {
        if (own?.telegramReady == true) add(Target(own.botToken, own.chatId))
        val m = mainCopy()
        // The published copy is skipped when it equals this shop's own token and chat, so a report
        // is not sent twice.
        if (m != null && none { it.token == m.token && it.chat == m.chat }) add(m)
    }

    /** What a shop publishes from its own Telegram: its token and chat as JSON
     *  when it is ready, anything else → empty. */
    fun publish(own: MailSettings?): String =
        if (own != null && own.telegramReady) {
            // Keys "t" and "c" must match what mainCopy reads.
            org.json.JSONObject().put("t", own.botToken).put("c", own.chatId).toString()
        } else ""
}
