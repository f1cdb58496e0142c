/*
 * Talks to the Telegram Bot API over HttpURLConnection. The public functions check the chat id and
 * build form fields, and every request goes through call. call validates and cleans the token,
 * posts either a URL-encoded form or a multipart body carrying one file, and turns the JSON reply
 * into a result or an IOException with a user-facing message. No state is kept between requests;
 * each one opens and closes its own connection.
 */
package com.zennero.app.data

import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

/** The Telegram Bot API. */
object TelegramBot {
    /**
     * A bare token needs at least five digits, a colon, then at least twenty non-space characters.
     */
    private val tokenShape = Regex("""\d{5,}:\S{20,}""")
    private val chatShape = Regex("""-?\d{3,}|@[A-Za-z0-9_]{4,}""")

    /**
     * Forgives sloppy pasting: a quoted value such as "bot123456:xxxxxxxxxxxxxxxxxxxx" loses its
     * quotes, spaces and "bot" prefix, leaving 123456:xxxxxxxxxxxxxxxxxxxx.
     */
    private fun clean(token: String) = token.filterNot { it.isWhitespace() || it == '"' || it == '`' }.removePrefix("bot")

    fun validToken(token: String) = tokenShape.matches(clean(token))

    private fun call(
        token: String,
        method: String,
        fields: Map<String, String> = emptyMap(),
        file: Pair<String, ByteArray>? = null,
        fileField: String = "photo",
        mime: String = "image/jpeg",
    ): JSONObject {
        if (!validToken(token)) {
            throw IOException("The bot token is not valid. Copy it again from @BotFather.")
        }
        // The base URL can be replaced by the telegramBase host setting; the cleaned token, not
        // the raw input, goes into the path.
        val conn = (URL((HostSettings.get("telegramBase", null) ?: "https://api.telegram.org") + "/bot${clean(token)}/$method").openConnection()) as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 10_000
        // The read timeout is longer than the connect timeout so that uploads and slow replies
        // have time to finish.
        conn.readTimeout = 40_000
        conn.doOutput = true
        try {
            if (file == null) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                conn.outputStream.use { out ->
                    val body = fields.entries.joinToString("&") { (k, v) ->
                        "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
                    }
                    out.write(body.toByteArray())
                }
            } else {
                // The boundary is made from the current time, so it differs between requests.
                val boundary = "rpos${System.currentTimeMillis()}"
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                conn.outputStream.use { out ->
                    for ((k, v) in fields) {
                        out.writeText("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n")
                    }
                    // The file part goes after all text fields, and the closing boundary ends with
                    // two dashes.
                    val (name, bytes) = file
                    out.writeText(
                        "--$boundary\r\nContent-Disposition: form-data; name=\"$fileField\"; " +
                            "filename=\"${name.replace("\"", "")}\"\r\nContent-Type: $mime\r\n\r\n",
                    )
                    out.write(bytes)
                    out.writeText("\r\n")
                    out.writeText("--$boundary--\r\n")
                }
            }
            val code = conn.responseCode
            // Non-2xx replies are read from the error stream; a missing stream gives an empty
            // string, which fails JSON parsing below.
            val answer = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.reader()?.buffered()?.use { it.readText() }.orEmpty()
            val reply = runCatching { JSONObject(answer) }.getOrNull()
            // A failure is either unparsable JSON or "ok" being false; Telegram's own description
            // is preferred when present.
            if (reply == null || !reply.optBoolean("ok")) {
                val description = reply?.optString("description").orEmpty().takeIf { it.isNotBlank() }
                throw IOException(
                    when (code) {
                        401, 404 -> "Telegram does not know this bot token. Check it."
                        // Without a description, up to 150 characters of the raw body are appended
                        // to the message.
                        400, 403 -> description ?: "Telegram refused the message (error $code${answer.take(150).let { if (it.isBlank()) "" else ": $it" }})."
                        else -> description ?: "Telegram answered with error $code."
                    },
                )
            }
            return reply
        } catch (_: UnknownHostException) {
            // A DNS failure is reported as having no connection; finally still disconnects.
            throw IOException("No internet connection.")
        } finally {
            conn.disconnect()
        }
    }

    private fun OutputStream.writeText(s: String) = write(s.toByteArray())

    /** The bot's user name. */
    fun botName(token: String): String = call(token, "getMe").optJSONObject("result")?.optString("username").orEmpty()

    /** Finds the chat of the latest private message sent to the bot, as its id and a display name. */
    fun detectChat(token: String): Pair<String, String> {
        // timeout 0 returns at once instead of long-polling, and only the last 20 updates are
        // checked.
        val updates = call(token, "getUpdates", mapOf("limit" to "20", "timeout" to "0")).optJSONArray("result") ?: JSONArray()
        // Walks from newest to oldest, so the most recent private chat wins; group messages are
        // skipped.
        for (i in updates.length() - 1 downTo 0) {
            val chat = updates.optJSONObject(i)?.optJSONObject("message")?.optJSONObject("chat") ?: continue
            if (chat.optString("type") == "private") {
                // The name falls back from first plus last name to username, then to "Telegram".
                val name = listOf(chat.optString("first_name"), chat.optString("last_name"))
                    .filter { it.isNotBlank() }.joinToString(" ").ifBlank { chat.optString("username") }
                return chat.optLong("id").toString() to name.ifBlank { "Telegram" }
            }
        }
        throw IOException("Nothing found yet. Open your bot in Telegram, press Start (or send any message), then try again.")
    }

    fun sendText(token: String, chatId: String, text: String) {
        checkChat(token, chatId)
        // Telegram limits message length, so the text is cut to 4000 characters.
        call(token,
            "sendMessage",
            mapOf("chat_id" to chatId.trim(), "text" to text.take(4000)))
    }

    /** Sends the pictures as photos, the first one captioned with the text; only the text when there are none. */
    fun send(token: String, chatId: String, text: String, pictures: List<Pair<String, ByteArray>>) {
        checkChat(token, chatId)
        if (pictures.isEmpty()) {
            sendText(token, chatId, text)
            return
        }
        // Each picture is its own request; the first caption is the text and the later captions
        // are file names. A failure stops the loop, leaving earlier photos already sent.
        pictures.forEachIndexed { i, (name, bytes) ->
            call(token,
                "sendPhoto",
                mapOf("chat_id" to chatId.trim(), "caption" to (if (i == 0) text else name).take(1000)),
                name to bytes)
        }
    }

    /** Sends any file as a document. */
    fun sendDocument(token: String, chatId: String, caption: String, fileName: String, bytes: ByteArray) {
        checkChat(token, chatId)
        call(token,
            "sendDocument",
            mapOf("chat_id" to chatId.trim(), "caption" to caption.take(1000)),
            fileName to bytes,
            "document",
            if (fileName.endsWith(".pdf", true)) "application/pdf" else "application/octet-stream")
    }

    private fun checkChat(token: String, chatId: String) {
        if (!chatShape.matches(chatId.trim())) throw IOException("The Telegram ID is not valid. It is a number like 123456789.")
        // The digits before the token's colon are the bot's own id; with token 123456:… the chat
        // id 123456 is rejected.
        if (chatId.trim() == clean(token).substringBefore(':')) {
            throw IOException(
                "That ID belongs to the bot itself. Open the bot in Telegram, press Start, " +
                    "then press Find my Telegram ID.",
            )
        }
    }
}
