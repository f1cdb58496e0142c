package com.zennero.app.desktop

import com.zennero.app.data.HostSettings
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.FloatControl
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer

/**
 * Speaks phrases in a given language on Windows. When an installed Windows voice
 * covers the language it is spoken locally; otherwise Google's online voice is
 * fetched and played back through Java's own sound engine.
 */
object Speaker {

    // Single worker so phrases play one after another and never talk over each other.
    private val queue = Executors.newSingleThreadExecutor { r ->
        Thread(r).apply { isDaemon = true }
    }

    // Two-letter languages the installed Windows voices cover ({"en", "ar", ...}).
    // null until PowerShell has answered, or when asking it failed.
    @Volatile
    private var installed: Set<String>? = null

    /**
     * Any language not listed falls back to English.
     */
    private fun cultureOf(language: String): String = when (language) {
        "Arabic" -> "ar"
        "Bengali" -> "bn"
        else -> "en"
    }

    /**
     * Asks PowerShell, in the background, which languages the installed Windows
     * voices cover.
     */
    fun scanVoices() {
        // This runs on the same single worker as say(), so any phrase queued after this call
        // already sees the scan result.
        queue.execute {
            installed = try {
                val pb = ProcessBuilder(
                    "powershell", "-NoProfile", "-NonInteractive", "-Command",
                    "Add-Type -AssemblyName System.Speech; " +
                        "(New-Object System.Speech.Synthesis.SpeechSynthesizer)" +
                        ".GetInstalledVoices() | ForEach-Object { \$_.VoiceInfo.Culture.TwoLetterISOLanguageName }"
                ).redirectErrorStream(true)
                val p = pb.start()
                // The output is read to the end before waitFor(), so the child never stalls on a
                // full pipe.
                val out = p.inputStream.bufferedReader().readText()
                p.waitFor()
                // Error text is merged into the output, and only two-letter lines survive as
                // language codes.
                out.lines().map { it.trim().lowercase() }
                    .filter { it.length == 2 }.toSet()
            } catch (_: Exception) {
                // A failed scan leaves installed null, and say() then treats only "en" as local.
                null
            }
        }
    }

    /** Whether speech is available at all: only on Windows. */
    fun hasVoice(language: String): Boolean =
        (System.getProperty("os.name") ?: "").startsWith("Windows", true)

    /** Speaks [text] without blocking the caller. Quietly does nothing when it can't. */
    fun say(text: String, language: String) {
        // The language is not checked here: off Windows nothing is ever queued.
        if (!hasVoice(language)) return
        val culture = cultureOf(language)
        queue.execute {
            try {
                // Known to be installed: speak locally. Unknown or missing: ask Google.
                val local = installed?.contains(culture) ?: (culture == "en")
                // Any failure drops just this phrase and keeps the worker running for the next
                // one.
                if (local) speakLocal(text, culture) else speakOnline(text, culture)
            } catch (_: Exception) {
            }
        }
    }

    // --- local: Windows speaks it itself, no files, no waiting -------------

    private fun speakLocal(text: String, culture: String) {
        // The phrase is handed over in an environment variable, so it is never parsed as script.
        val script = "Add-Type -AssemblyName System.Speech; \$s = New-Object " +
            "System.Speech.Synthesis.SpeechSynthesizer; " +
            "\$v = \$s.GetInstalledVoices() | Where-Object { " +
            "\$_.VoiceInfo.Culture.TwoLetterISOLanguageName -eq '$culture' } | Select-Object -First 1; " +
            "if (\$v -ne \$null) { \$s.SelectVoice(\$v.VoiceInfo.Name); \$s.Speak(\$env:RPOS_SPEAK_TEXT) }"
        val pb = ProcessBuilder(
            "powershell", "-NoProfile", "-NonInteractive", "-Command", script
        )
        pb.environment()["RPOS_SPEAK_TEXT"] = text
        pb.redirectErrorStream(true)
        // This blocks the worker until Windows finishes speaking, so the next phrase waits.
        pb.start().waitFor()
    }

    // --- online: Google's server voice, played through Java's sound --------
    // Nothing is written to disk and nothing is left to clean up.

    private fun speakOnline(text: String, culture: String) {
        // Long lines are requested in pieces.
        for (piece in pieces(text)) {
            val url = (HostSettings.get("ttsBase", null) ?: "https://translate.google.com") + "/translate_tts" +
                "?ie=UTF-8&client=tw-ob&tl=$culture&q=" +
                URLEncoder.encode(piece, "UTF-8")
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 8_000
                setRequestProperty("User-Agent", "Mozilla/5.0")
            }
            val mp3 = try {
                // A status other than 200 gives null, which also skips the remaining pieces. The
                // connection is closed even if the read throws.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) conn.inputStream.readBytes()
                else null
            } finally {
                conn.disconnect()
            }
            // No audio for this piece: stop here.
            if (mp3 == null || mp3.isEmpty()) return
            playMp3(mp3)
        }
    }

    /** Splits text after punctuation into pieces of at most 180 characters. */
    private fun pieces(text: String): List<String> {
        val out = mutableListOf<String>()
        var cur = StringBuilder()
        // The split happens after the listed punctuation marks, so each mark stays with the text
        // before it.
        for (part in text.split(Regex("(?<=[.,\u060c\u3002\u0964:])\\s+"))) {
            if (cur.isNotEmpty() && cur.length + part.length > 180) {
                out += cur.toString(); cur = StringBuilder()
            }
            // Cur was always flushed just above in this case, so the order is kept. For example,
            // 400 characters become pieces of 180, 180 and 40.
            if (part.length > 180) {
                // An unbroken run with no punctuation in it: cut it by length.
                part.chunked(180).forEach { out += it }
            } else {
                if (cur.isNotEmpty()) cur.append(' ')
                cur.append(part)
            }
        }
        if (cur.isNotEmpty()) out += cur.toString()
        // Empty or whitespace-only text yields no pieces, so nothing is requested.
        return out.filter { it.isNotBlank() }
    }

    /** Decodes the mp3 Google returned and plays it: mp3 -> PCM -> the sound card. */
    private fun playMp3(mp3: ByteArray) {
        val bitstream = Bitstream(mp3.inputStream())
        val decoder = Decoder()
        val pcm = ByteArrayOutputStream()
        var rate = 24_000f
        var channels = 1
        try {
            var header = bitstream.readFrame()
            while (header != null) {
                val frame = decoder.decodeFrame(header, bitstream) as SampleBuffer
                // The format comes from the last decoded frame. The defaults only matter when no
                // frame decodes, and then data is empty.
                rate = decoder.outputFrequency.toFloat()
                channels = decoder.outputChannels
                for (i in 0 until frame.bufferLength) {
                    val s = frame.buffer[i].toInt()
                    // Low byte first matches the little-endian, signed 16-bit format built below.
                    pcm.write(s and 0xFF)            // low byte, little-endian
                    pcm.write((s shr 8) and 0xFF)
                }
                // Each frame must be closed before the next one is read.
                bitstream.closeFrame()
                header = bitstream.readFrame()
            }
        } finally {
            bitstream.close()
        }
        val data = pcm.toByteArray()
        if (data.isEmpty()) return
        val fmt = AudioFormat(rate, 16, channels, true, false)
        AudioSystem.getSourceDataLine(fmt).use { line ->
            line.open(fmt)
            // Use the line's whole gain range.
            if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                (line.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl).let { it.value = it.maximum }
            }
            line.start()
            line.write(data, 0, data.size)
            // drain() blocks until playback ends, so phrases never overlap.
            line.drain()
        }
    }
}
