/*
 * Reads the bot's name and a chat from the token, stores the chat ID through onChange, and returns
 * a prompt to save.
 */
package com.zennero.app.ui.components

import androidx.compose.runtime.MutableState
import com.zennero.app.data.MailSettings
import com.zennero.app.data.TelegramBot

suspend fun telegramDetectChatTask(
    mail: MailSettings,
    onChange: (MailSettings) -> Unit,
    botNameState: MutableState<String>,
    chatNameState: MutableState<String>
): String {
    val bot = TelegramBot.botName(mail.botToken)
    // The bot name is set before detection, so it stays visible even if detectChat throws.
    botNameState.value = bot
    val (id, name) = TelegramBot.detectChat(mail.botToken)
    onChange(mail.copy(chatId = id))
    chatNameState.value = name
    return "✅ Found $name (ID $id). Press Save camera settings."
}
