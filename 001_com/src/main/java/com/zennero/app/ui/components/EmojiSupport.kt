package com.zennero.app.ui.components

import java.io.File

/**
 * Detects at runtime whether the Windows colour-emoji font is present ([available]); when it's missing,
 * emoji codepoints are stripped out of display strings ([clean]). When the font is present, text is left
 * untouched.
 */
object EmojiSupport {

    /** True when this machine has the Windows colour-emoji font installed, or is not running Windows. */
    val available: Boolean by lazy {
        // A missing os.name becomes empty, is treated as non-Windows and yields true.
        val os = System.getProperty("os.name").orEmpty()
        if (!os.startsWith("Windows", ignoreCase = true)) true // assume other platforms have emoji fonts
        else {
            // Falls back to the default path when WINDIR is unset.
            val windir = System.getenv("WINDIR") ?: "C:\\Windows"
            File(windir, "Fonts\\seguiemj.ttf").exists()
        }
    }

    /** Remove emoji codepoints + collapse leftover double spaces, when emoji can't render. No-op when [available]. */
    fun clean(text: String): String {
        // The font check is lazy, so it runs once per process; later font installs are not seen.
        if (available || text.isEmpty()) return text
        // Walk code points (so multi-unit emoji/ZWJ/variation sequences are dropped whole).
        val out = StringBuilder(text.length)
        var i = 0
        var dropped = false
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val n = Character.charCount(cp)
            if (isEmoji(cp)) dropped = true else out.appendCodePoint(cp)
            i += n
        }
        // With nothing dropped the input returns unchanged, keeping its own double spaces and edge
        // whitespace.
        if (!dropped) return text
        // Collapse the double spaces left where emoji were removed, then trim leading/trailing whitespace.
        return out.toString().replace(Regex(" {2,}"), " ").trim()
    }

    /** Codepoints treated as emoji (pictographs, symbols, dingbats, ZWJ bits). */
    private fun isEmoji(cp: Int): Boolean = when {
        cp in 0x1F000..0x1FAFF -> true     // most emoji & pictographic symbols (🍔 🍕 📦 🛠 …)
        cp == 0xFE0F -> true               // variation selector-16 (emoji presentation)
        cp == 0x200D -> true               // zero-width joiner (compound emoji)
        cp == 0x20E3 -> true               // combining enclosing keycap
        cp in 0x2600..0x27BF -> true       // misc symbols & dingbats (☕ ⚡ ⚠ …)
        cp in 0x2B00..0x2BFF -> true       // misc symbols & arrows (⭐ …)
        cp == 0x231A || cp == 0x231B -> true // ⌚ ⌛
        cp in 0x23E9..0x23FA -> true       // ⏩ ⏰ ⏳ …
        else -> false
    }
}
