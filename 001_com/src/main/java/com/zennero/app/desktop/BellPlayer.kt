/*
 * Plays an order chime on a background daemon thread. play uses an atomic flag so that only one
 * chime plays at a time, prepared picks the samples and caches them, and output writes them to an
 * audio line. The samples come from an MP3 or another sound file, capped at eight seconds, or from
 * a synthesized two-note chime when no file loads. loudest then normalizes and soft-clips them.
 * Any failure during playback ends in a system beep.
 */
package com.zennero.app.desktop

import java.awt.Toolkit
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.tanh

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.FloatControl

import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer

/**
 * Desktop order chime. WAV files are decoded with Java Sound and MP3 files with
 * JLayer; without a usable file a built-in two-note chime is synthesized. The
 * samples are made louder and streamed to a SourceDataLine on the default device.
 */
object BellPlayer {
    // Longest part of a sound file that is decoded, in seconds.
    private const val MAX_SECONDS = 8
    // Drive of the tanh soft clipper that raises the chime to full volume.
    private const val DRIVE = 2.5

    fun play(soundPath: String?) {
        // A call made while a chime is still playing returns at once and is not queued. The flag
        // is cleared only in the finally block, so it is released even when decoding or output
        // throws.
        if (!playing.compareAndSet(false, true)) return
        Thread {
            try {
                output(prepared(soundPath))
            } catch (e: Throwable) {
                Toolkit.getDefaultToolkit().beep()
            } finally {
                playing.set(false)
            }
        }.apply {
            // Daemon, so a chime in progress does not keep the JVM running at exit.
            isDaemon = true
            start()
        }
    }

    private class Pcm(val samples: ShortArray, val rate: Float, val channels: Int)

    private var cachedKey: String? = null
    private var cached: Pcm? = null

    /**
     * Keeps cachedKey and cached consistent with each other, since they are read and written as a
     * pair.
     */
    @Synchronized
    private fun prepared(soundPath: String?): Pcm {
        val file = soundPath?.let(::File)
        // The key combines path, size and modification time, so a replaced or edited file is
        // decoded again. A null path uses the key "built-in". A missing file still gets a path
        // key, and its fallback chime is cached under that key.
        val key = file?.let { "${it.absolutePath}|${it.length()}|${it.lastModified()}" }
            ?: "built-in"
        cached?.takeIf { key == cachedKey }?.let { return it }
        // Read errors and decoding errors are swallowed here, so an unreadable file yields the
        // built-in chime.
        val source = file?.let { runCatching { load(it) }.getOrNull() } ?: dingDong()
        return loudest(source).also {
            cachedKey = key
            cached = it
        }
    }

    private fun load(file: File): Pcm? {
        if (!file.isFile) return null
        // The extension test ignores case. Every other name goes to Java Sound, which throws on
        // unsupported formats; prepared catches that.
        return if (file.name.lowercase(Locale.ROOT).endsWith(".mp3")) {
            decodeMp3(file)
        } else {
            decodeWav(file)
        }
    }

    private fun decodeMp3(file: File): Pcm? {
        val stream = Bitstream(BufferedInputStream(FileInputStream(file)))
        try {
            val decoder = Decoder()
            val out = ArrayList<Short>()
            var rate = 44100f
            var channels = 2
            while (true) {
                val header = stream.readFrame() ?: break
                val frame = decoder.decodeFrame(header, stream) as SampleBuffer
                rate = decoder.outputFrequency.toFloat()
                channels = decoder.outputChannels
                val buffer = frame.buffer
                val len = frame.bufferLength
                for (i in 0 until len) out.add(buffer[i])
                stream.closeFrame()
                // For 44100 Hz stereo, decoding stops once 705,600 samples are collected. Whole
                // frames are added, so the total may overshoot by one frame.
                if (out.size >= rate * channels * MAX_SECONDS) break
            }
            return out.takeIf { it.isNotEmpty() }?.let {
                Pcm(it.toShortArray(), rate, channels)
            }
        } finally {
            stream.close()
        }
    }

    private fun decodeWav(file: File): Pcm? {
        val decoded = AudioSystem.getAudioInputStream(file).use { source ->
            val src = source.format
            val target = AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                src.sampleRate, 16, src.channels,
                src.channels * 2, src.sampleRate, false,
            )
            AudioSystem.getAudioInputStream(target, source).use { pcm ->
                val maxBytes =
                    (target.sampleRate * target.channels * 2 * MAX_SECONDS).toInt()
                val bytes = pcm.readNBytes(maxBytes)
                // A trailing odd byte is dropped. The low byte is masked to 0..255, and the high
                // byte keeps its sign, which rebuilds a signed little-endian sample.
                val samples = ShortArray(bytes.size / 2) { i ->
                    ((bytes[i * 2].toInt() and 0xFF) or
                        (bytes[i * 2 + 1].toInt() shl 8)).toShort()
                }
                if (samples.isEmpty()) null
                else Pcm(samples, target.sampleRate, target.channels)
            }
        }
        return decoded
    }

    private fun dingDong(): Pcm {
        val rate = 44_100f
        // A two-note doorbell: each note decays exponentially and mixes the
        // fundamental with a quieter octave partial.
        val tones = listOf(1046.5 to 0.45, 784.0 to 0.75)
        val out = ArrayList<Short>()
        for ((frequency, seconds) in tones) {
            val count = (rate * seconds).toInt()
            for (i in 0 until count) {
                val t = i / rate
                // Each note falls to exp(-4), about 1.8% of its start level, by its own end.
                val envelope = exp(-4.0 * t / seconds)
                val wave = (sin(2.0 * Math.PI * frequency * t) +
                    0.30 * sin(4.0 * Math.PI * frequency * t)) / 1.30
                out.add((wave * envelope * Short.MAX_VALUE).toInt().toShort())
            }
        }
        return Pcm(out.toShortArray(), rate, 1)
    }

    private fun loudest(pcm: Pcm): Pcm {
        // Empty or all-silent input is returned unchanged, which avoids dividing by a zero peak.
        val peak = pcm.samples.maxOfOrNull { abs(it.toInt()) } ?: return pcm
        if (peak <= 0) return pcm
        // The gain maps the peak to DRIVE, and scale maps tanh(DRIVE) to 97% of full scale.
        // Example: with a peak of 16000, a sample of 8000 becomes tanh(1.25) × about 32215, which
        // is about 27,300.
        val gain = DRIVE / peak
        val scale = Short.MAX_VALUE * 0.97 / tanh(DRIVE)
        return Pcm(
            ShortArray(pcm.samples.size) { i ->
                (tanh(pcm.samples[i] * gain) * scale)
                    .toInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                    .toShort()
            },
            pcm.rate,
            pcm.channels,
        )
    }

    private fun output(pcm: Pcm) {
        // Signed little-endian, matching the byte packing below.
        val format = AudioFormat(pcm.rate, 16, pcm.channels, true, false)
        val bytes = ByteArray(pcm.samples.size * 2)
        pcm.samples.forEachIndexed { i, sample ->
            bytes[i * 2] = (sample.toInt() and 0xFF).toByte()
            bytes[i * 2 + 1] = (sample.toInt() shr 8).toByte()
        }
        AudioSystem.getSourceDataLine(format).use { line ->
            line.open(format)
            // Master gain is set to its maximum only on lines that expose it; otherwise the device
            // level is used.
            if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                val control = line.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
                control.value = control.maximum
            }
            line.start()
            line.write(bytes, 0, bytes.size)
            // Blocks until the sound has played, so the playing flag stays set for the whole
            // chime.
            line.drain()
        }
    }

    private val playing = AtomicBoolean(false)
}
