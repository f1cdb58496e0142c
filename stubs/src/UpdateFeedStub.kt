/*
 * Stands in for the update feed at updateUrl (updates.example/version.json) that data/AppUpdate
 * reads, and for the installers it names.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File

/** Serves the files a person puts in [dir] (version.json, installers); anything else is 404. */
internal class UpdateFeedStub(private val dir: File) {
    fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "GET") return ex.reply(405, "", "text/plain")
        val file = safeName(ex.subPath())?.let { File(dir, it) }?.takeIf { it.isFile }
            ?: return ex.reply(404, "Not found", "text/plain")
        val type = if (file.name.endsWith(".json")) "application/json; charset=utf-8" else "application/octet-stream"
        ex.replyBytes(200, file.readBytes(), type)
    }
}
