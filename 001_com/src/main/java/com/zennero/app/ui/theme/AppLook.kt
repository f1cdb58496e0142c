package com.zennero.app.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.zennero.app.data.LocalStore

/**
 * The app's look. An accent color + light/dark mode, remembered across
 * launches and applied app-wide. Because the palette "owns" the color tokens
 * (Color.kt), screens need no changes to follow.
 */
object AppLook {

    /**
     * main is the primary color in light mode and light is used in dark mode; soft is the
     * light-mode tint background.
     */
    data class Accent(
        val id: String,
        val name: String,
        val main: Color,
        val dark: Color,
        val light: Color,
        val soft: Color,
    )

    /**
     * The first entry is the default when no accent is stored or the stored id matches none.
     */
    val accents = listOf(
        Accent("blue",   "Blue",   Color(0xFF1424D0), Color(0xFF0A0F8C), Color(0xFF3D4BFF), Color(0xFFEEF0FF)),
        Accent("green",  "Green",  Color(0xFF047857), Color(0xFF064E3B), Color(0xFF10B981), Color(0xFFE7F7EF)),
        Accent("maroon", "Maroon", Color(0xFF9F1239), Color(0xFF6B0F27), Color(0xFFE11D48), Color(0xFFFDECEF)),
        Accent("purple", "Purple", Color(0xFF6D28D9), Color(0xFF4C1D95), Color(0xFF8B5CF6), Color(0xFFF1EBFE)),
        Accent("orange", "Orange", Color(0xFFC2410C), Color(0xFF7C2D12), Color(0xFFF97316), Color(0xFFFFF1E7)),
        Accent("teal",   "Teal",   Color(0xFF0F766E), Color(0xFF134E4A), Color(0xFF14B8A6), Color(0xFFE6F7F5)),
        Accent("black",  "Black",  Color(0xFF1F2937), Color(0xFF030712), Color(0xFF4B5563), Color(0xFFEEF0F3)),
    )

    /**
     * Compose state, so UI reading the Color.kt getters recomposes on change. The private setters
     * route changes through the choose functions, which save them.
     */
    var accent by mutableStateOf(accents.first())
        private set
    var dark by mutableStateOf(false)
        private set

    // ── Logo background ────────────────────────────────────────────────
    // Whether the logo is drawn on its own background.
    var logoBackground by mutableStateOf(true)
        private set

    init {
        // If loading the config throws, the defaults above stay in effect.
        runCatching {
            val c = LocalStore.loadConfig()
            accent = accents.firstOrNull { it.id == c["ui_accent"] } ?: accents.first()
            dark = c["ui_dark"] == "1"
            logoBackground = c["ui_logo_bg"] != "0"   // default ON
        }
    }

    /** Switch the logo background and remember it. */
    fun chooseLogoBackground(on: Boolean) {
        logoBackground = on
        runCatching { LocalStore.updateConfig(mapOf("ui_logo_bg" to if (on) "1" else "0")) }
    }

    /** Switch accent and/or mode, applying instantly and remembering it. */
    fun choose(accentId: String? = null, night: Boolean? = null) {
        // An unknown id keeps the current accent.
        if (accentId != null) accent = accents.find { it.id == accentId } ?: accent
        if (night != null) dark = night
        runCatching {
            // Both keys are written on every call. A failed save still leaves the change applied,
            // but only until the next launch.
            LocalStore.updateConfig(mapOf("ui_accent" to accent.id, "ui_dark" to if (dark) "1" else "0"))
        }
    }
}
