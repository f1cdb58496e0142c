/*
 * Runs the Telegram helpers against the stub server. A message posted to the stub lets
 * telegramDetectChatTask find the chat id, name and bot username. An empty bot token makes
 * telegramTestMessageTask fail before anything is sent.
 */
package com.zennero.app.ui.components

import androidx.compose.runtime.mutableStateOf
import com.zennero.app.data.MailSettings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** Telegram: Find my chat ID through getUpdates, and a token that can't be one. */
class TelegramChatTest {
    @Test
    fun `Find my chat ID reads the chat of a message sent to the bot`() = runBlocking {
        // Port 0 lets the stub pick a free port, which is then read back from server.port.
        val server = stubs.Stubs.start(0)
        // The stub's settings become system properties. The old values, null where a key was
        // unset, are restored in finally.
        val before = server.settings().mapValues { (k, v) -> System.setProperty(k, v) }
        try {
            // Posts a message to the stub as if chat 987654321 had written to the bot.
            val post = URL("http://127.0.0.1:${server.port}/telegram/post?chat=987654321&text=hi&name=Aisha")
                .openConnection() as HttpURLConnection
            post.requestMethod = "POST"
            assertEquals(200, post.responseCode)
            // A var, so the callback passed below can replace it with the updated settings.
            var mail = MailSettings(botToken = "123456:ABCDEFGHIJKLMNOPQRSTUVWX")
            val bot = mutableStateOf("")
            val chat = mutableStateOf("")
            // telegramRunTask returns the status text that the task reports.
            val said = telegramRunTask { telegramDetectChatTask(mail, { mail = it }, bot, chat) }
            // The chat id goes into the mail settings, the sender's name into the chat state and
            // the bot's username into the bot state.
            assertEquals(listOf("987654321", "Aisha", "standin_123456_bot"), listOf(mail.chatId, chat.value, bot.value))
            assertEquals("✅ Found Aisha (ID 987654321). Press Save camera settings.", said)
        } finally {
            server.stop()
            before.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }
    }

    @Test
    fun `an empty bot token is refused before anything is sent`() = runBlocking<Unit> {
        val e = assertFailsWith<IOException> {
            // The settings carry a chat id but no bot token.
            telegramRunTask { telegramTestMessageTask(MailSettings(chatId = "987654321"), mutableStateOf("")) }
        }
        assertEquals("The bot token is not valid. Copy it again from @BotFather.", e.message)
    }
}
