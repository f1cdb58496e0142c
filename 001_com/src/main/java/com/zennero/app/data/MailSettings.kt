package com.zennero.app.data

/**
 * Delivery settings:
 *
 *   - [to] list of e-mail recipients separated by commas, semicolons, spaces or newlines.
 *   - [botToken] and [chatId] for sending via a Telegram bot; both must be non-blank.
 */
data class MailSettings(
    val to: String = "",
    val botToken: String = "",
    val chatId: String = ""
) {
    // at most the first three addresses that look valid
    val recipients: List<String>
        get() = to.split(',', ';', ' ', '\n')
            .map { it.trim() }
            .filter { it.contains("@") && it.length > 4 }
            .take(3)

    val telegramReady: Boolean get() = botToken.isNotBlank() && chatId.isNotBlank()
    val ready: Boolean get() = recipients.isNotEmpty() || telegramReady
}
