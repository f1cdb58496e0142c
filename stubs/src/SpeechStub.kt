/*
 * Stands in for the text-to-speech endpoint desktop/Speaker calls through ttsBase
 * ("/translate_tts"). No speech engine is available here to make real audio, so it answers
 * 503 and Speaker stays silent, as it does when the service is unreachable.
 */
package stubs

import com.sun.net.httpserver.HttpExchange

internal fun speech(ex: HttpExchange) =
    ex.reply(503, "No speech service on this machine", "text/plain; charset=utf-8")
