/*
 * Shows the bot's name, sends a fixed test text to the stored chat ID, and returns a success line.
 * Any failure from TelegramBot reaches the caller.
 */
package com.zennero.app.ui.components

import androidx.compose.runtime.MutableState
import com.zennero.app.data.MailSettings
import com.zennero.app.data.TelegramBot

suspend fun telegramTestMessageTask(mail: MailSettings, botNameState: MutableState<String>): String {
    botNameState.value = TelegramBot.botName(mail.botToken)
    TelegramBot.sendText(mail.botToken, mail.chatId, "✅ RPOS test message. Order pictures from your shop will arrive here.")
    return "✅ Test message sent to Telegram."
}
