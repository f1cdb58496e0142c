/*
 * Stands in for the mail bridge at mailBase (mail.example/rpos-api/order-photo.php) that
 * data/ServerMail (and through it BossMail) posts to: mails with photo or document attachments.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.Base64
import org.json.JSONObject

/**
 * Writes each mail into its own folder, [dir]/<store>/<time>-<n>/: message.txt (recipients,
 * subject, device, text) and each attachment under its own name. Answers "pictures" = how many
 * files it attached, as ServerMail checks.
 */
internal class MailStub(private val dir: File) {
    private var count = 0

    fun handle(ex: HttpExchange) {
        if (ex.subPath() != "order-photo.php") return ex.reply(404, fail("Unknown endpoint"))
        val req = runCatching { JSONObject(ex.bodyText()) }.getOrNull() ?: return ex.reply(400, fail("Bad request"))
        val store = safeName(req.optString("store")) ?: return ex.reply(400, fail("No store given"))
        if (req.optString("token").isBlank()) return ex.reply(401, fail("Not signed in"))
        val to = req.optJSONArray("to").strings().map { it.trim() }
        if (to.isEmpty() || to.any { !it.contains('@') }) return ex.reply(400, fail("No valid recipient"))
        val files = (req.objects("images") + req.objects("documents")).map { a ->
            val name = safeName(a.optString("name")) ?: return ex.reply(400, fail("An attachment has no name"))
            val bytes = runCatching { Base64.getDecoder().decode(a.optString("data")) }.getOrNull()
                ?: return ex.reply(400, fail("Attachment $name is not base64"))
            name to bytes
        }
        val folder = synchronized(this) { File(dir, "$store/${System.currentTimeMillis()}-${++count}") }
        folder.mkdirs()
        File(folder, "message.txt").writeText(
            "To: ${to.joinToString(", ")}\nSubject: ${req.optString("subject")}\n" +
                "Device: ${req.optString("device")}\n\n${req.optString("text")}\n",
        )
        files.forEach { (name, bytes) -> File(folder, name).writeBytes(bytes) }
        ex.reply(200, JSONObject().put("ok", true).put("pictures", files.size).toString())
    }

    private fun fail(error: String) = JSONObject().put("ok", false).put("error", error).toString()
}
