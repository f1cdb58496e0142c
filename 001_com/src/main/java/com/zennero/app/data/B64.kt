/*
 * Encodes bytes as standard padded Base64 text, three input bytes to four output characters.
 */
package com.zennero.app.data

/** Minimal Base64 encoder for embedding small binary data as text. */
internal object B64 {
    private const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    fun encode(b: ByteArray): String {
        // Capacity is four characters per started three-byte group, so 5 bytes give 8.
        val sb = StringBuilder((b.size + 2) / 3 * 4)
        var i = 0
        while (i < b.size) {
            val n = ((b[i].toInt() and 0xff) shl 16) or
                    ((if (i + 1 < b.size) b[i + 1].toInt() and 0xff else 0) shl 8) or
                    (if (i + 2 < b.size) b[i + 2].toInt() and 0xff else 0)
            sb.append(CHARS[(n shr 18) and 63]).append(CHARS[(n shr 12) and 63])
            // Missing trailing bytes become '=': one leftover byte ends in "==", two leftover
            // bytes end in "=".
            sb.append(if (i + 1 < b.size) CHARS[(n shr 6) and 63] else '=')
            sb.append(if (i + 2 < b.size) CHARS[n and 63] else '=')
            i += 3
        }
        return sb.toString()
    }
}
