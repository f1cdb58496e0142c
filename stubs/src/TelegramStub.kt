/*
 * Stands in for the Telegram Bot API that data/TelegramBot calls at telegramBase +
 * "/bot<token>/<method>": getMe, getUpdates, sendMessage, sendPhoto and sendDocument.
 * POST /telegram/post?chat=<id>&text=<text>[&name=<first name>][&bot=<bot id>] plays a person
 * writing to the bot (to every bot when no bot is given), so getUpdates has something to find.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Records every message, photo and document a bot sends under [dir]/<bot id>/<chat>/. */
internal class TelegramStub(private val dir: File) {
    private class Posted(val updateId: Long, val bot: String?, val message: JSONObject)

    private val posted = mutableListOf<Posted>()
    private var nextMessage = 1L
    private var nextUpdate = 1L

    fun handle(ex: HttpExchange): Unit = synchronized(this) {
        val sub = ex.subPath()
        if (sub == "post") return post(ex)
        val token = sub.substringBefore('/').removePrefix("bot")
        val method = sub.substringAfter('/', "")
        val bot = token.substringBefore(':')
        if (!sub.startsWith("bot") || !Regex("""\d+:[\w-]+""").matches(token)) {
            return ex.reply(401, fail(401, "Unauthorized"))
        }
        val fields = fields(ex)
        val chat = fields.text("chat_id").orEmpty()
        // Only a message actually sent takes the next message id; its files are named by send time
        // (seconds) and id, so a later run (ids from 1 again) doesn't overwrite them.
        val sent by lazy {
            JSONObject().put("message_id", nextMessage++).put("date", System.currentTimeMillis() / 1000)
                .put("chat", JSONObject().put("id", chat.toLongOrNull() ?: chat))
        }
        val result: Any = when (method) {
            "getMe" -> JSONObject().put("id", bot.toLongOrNull() ?: bot).put("is_bot", true)
                .put("first_name", "Stand-in bot $bot").put("username", "standin_${bot}_bot")
            "getUpdates" -> updates(bot, fields)
            "sendMessage" -> {
                val text = fields.text("text")?.takeIf { it.isNotEmpty() }
                    ?: return ex.reply(400, fail(400, "Bad Request: message text is empty"))
                record(bot, chat, "${stamp(sent)}-message.txt", text.toByteArray())
                    ?: return ex.reply(400, fail(400, "Bad Request: chat not found"))
                sent.put("text", text)
            }
            "sendPhoto", "sendDocument" -> {
                val field = if (method == "sendPhoto") "photo" else "document"
                val (name, bytes) = (fields[field] as? Pair<*, *>)
                    ?: return ex.reply(400, fail(400, "Bad Request: there is no $field in the request"))
                val id = sent.optLong("message_id")
                record(bot, chat, "${stamp(sent)}-$name", bytes as ByteArray)
                    ?: return ex.reply(400, fail(400, "Bad Request: chat not found"))
                val caption = fields.text("caption").orEmpty()
                record(bot, chat, "${stamp(sent)}-caption.txt", caption.toByteArray())
                val file = JSONObject().put("file_id", "$bot-$id").put("file_size", bytes.size)
                sent.put("caption", caption)
                if (field == "photo") sent.put("photo", JSONArray().put(file))
                else sent.put("document", file.put("file_name", name))
            }
            else -> return ex.reply(404, fail(404, "Not Found"))
        }
        ex.reply(200, JSONObject().put("ok", true).put("result", result).toString())
    }

    /** The posted messages for [bot]; an offset confirms (and so drops) those before it. */
    private fun updates(bot: String, fields: Map<String, Any>): JSONArray {
        val offset = fields.text("offset")?.toLongOrNull() ?: 0
        posted.removeAll { it.updateId < offset && (it.bot == null || it.bot == bot) }
        val limit = fields.text("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 100
        return JSONArray(posted.filter { it.bot == null || it.bot == bot }.take(limit).map {
            JSONObject().put("update_id", it.updateId).put("message", it.message)
        })
    }

    private fun post(ex: HttpExchange) {
        val q = ex.query() + formFields(ex.bodyText())
        val chat = q["chat"]?.toLongOrNull() ?: return ex.reply(400, fail(400, "chat must be a number"))
        val from = JSONObject().put("id", chat).put("is_bot", false).putOpt("first_name", q["name"])
        val message = JSONObject().put("message_id", nextMessage++).put("date", System.currentTimeMillis() / 1000)
            .put("from", from).put("text", q["text"].orEmpty())
            .put("chat", JSONObject(from.toString()).put("type", if (chat < 0) "group" else "private").apply { remove("is_bot") })
        val update = Posted(nextUpdate++, q["bot"]?.substringBefore(':'), message)
        posted += update
        ex.reply(200, JSONObject().put("ok", true).put("update_id", update.updateId).toString())
    }

    private fun stamp(sent: JSONObject) = "${sent.optLong("date")}-${sent.optLong("message_id")}"

    /** Writes one sent item; null when the chat id can't name a folder. */
    private fun record(bot: String, chat: String, name: String, bytes: ByteArray): File? {
        val folder = File(dir, "$bot/${safeName(chat) ?: return null}")
        folder.mkdirs()
        return File(folder, safeName(name) ?: return null).apply { writeBytes(bytes) }
    }

    /** Query, form and multipart fields; a multipart file comes as (file name, bytes). */
    private fun fields(ex: HttpExchange): Map<String, Any> {
        val out = mutableMapOf<String, Any>()
        out += ex.query()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = ex.bodyBytes()
        if (!type.startsWith("multipart/form-data")) {
            out += formFields(String(body, Charsets.UTF_8))
            return out
        }
        val boundary = "--" + type.substringAfter("boundary=").trim('"')
        // Latin-1 maps each byte to one char, so indexes found in the text cut the bytes too.
        val text = String(body, Charsets.ISO_8859_1)
        text.split(boundary).drop(1).filter { !it.startsWith("--") }.forEach { part ->
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("""name="([^"]*)"""").find(head)?.groupValues?.get(1) ?: return@forEach
            val file = Regex("""filename="([^"]*)"""").find(head)?.groupValues?.get(1)
            out[name] = if (file != null) file to content else String(content, Charsets.UTF_8)
        }
        return out
    }

    private fun Map<String, Any>.text(name: String) = this[name] as? String

    private fun fail(code: Int, description: String) =
        JSONObject().put("ok", false).put("error_code", code).put("description", description).toString()
}
