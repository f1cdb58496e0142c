/*
 * Stands in for the two translation endpoints data/AutoTranslate calls through translateBase
 * ("/translate_a/t" dictionary and "/translate_a/single"). It can't translate offline: it answers
 * "<target language>:<text>", which is visibly not a translation, in the shapes the caller parses.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject

internal fun translate(ex: HttpExchange) {
    val q = ex.query()
    val text = q["q"]?.takeIf { it.isNotBlank() } ?: return ex.reply(400, "[]")
    val out = "${q["tl"].orEmpty()}:$text"
    when (ex.subPath()) {
        "translate_a/t" -> ex.reply(200, JSONArray().put(JSONArray().put(out)).toString())
        // One segment: [translated, original], then the source language.
        "translate_a/single" -> ex.reply(200, JSONArray()
            .put(JSONArray().put(JSONArray().put(out).put(text)))
            .put(JSONObject.NULL).put(q["sl"].orEmpty()).toString())
        else -> ex.reply(404, "[]")
    }
}
