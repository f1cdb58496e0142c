/*
 * Exposes the app's color tokens as top-level properties. Most are getters that read AppLook's
 * accent and dark flag each time they are accessed. AppLook holds both in Compose state, so a
 * composable that reads one of these getters recomposes when the theme is switched. Tokens with a
 * plain initializer, such as the navy, base status and category colors, are computed once and stay
 * the same in both modes.
 */
package com.zennero.app.ui.theme

import androidx.compose.ui.graphics.Color

// ── Brand palette ──────────────────────────────────────────────────────
// These are getters (not constants) so the whole app re-colors when the
// accent or mode in AppLook changes.
val PrimaryMaroon: Color get() = if (AppLook.dark && AppLook.accent.id == "black") {
    // The black accent in dark mode gets this fixed slate. Other accents use their light shade in
    // dark mode, and light mode always uses main.
    Color(0xFF64748B)
} else if (AppLook.dark) {
    AppLook.accent.light
} else {
    AppLook.accent.main
}
/** Darker shade of the accent. */
val PrimaryMaroonDark: Color get() = AppLook.accent.dark
/** Lighter shade of the accent. */
val PrimaryMaroonLight: Color get() = AppLook.accent.light
/**
 * In dark mode this is the main accent at 25% alpha, not the accent's soft shade.
 */
val MaroonBgSoft: Color get() = if (AppLook.dark) AppLook.accent.main.copy(alpha = 0.25f) else AppLook.accent.soft
val SecondaryNavy = Color(0xFF1E293B)
val NavyLight = Color(0xFF334155)

// ── Table status colors ───────────────────────────────────────────────
val StatusAvailableGreen = Color(0xFF10B981)
/**
 * Each status has a fixed base color plus Bg and Dark variants that switch hex values with the
 * mode.
 */
val StatusAvailableBg: Color get() = if (AppLook.dark) Color(0xFF064E3B) else Color(0xFFD1FAE5)
val StatusAvailableDark: Color get() = if (AppLook.dark) Color(0xFF6EE7B7) else Color(0xFF047857)
val StatusOccupiedRed = Color(0xFFEF4444)
val StatusOccupiedBg: Color get() = if (AppLook.dark) Color(0xFF7F1D1D) else Color(0xFFFEE2E2)
val StatusOccupiedDark: Color get() = if (AppLook.dark) Color(0xFFFCA5A5) else Color(0xFFB91C1C)
val StatusReservedBlue = Color(0xFF3B82F6)
val StatusReservedBg: Color get() = if (AppLook.dark) Color(0xFF1E3A8A) else Color(0xFFDBEAFE)
val StatusReservedDark: Color get() = if (AppLook.dark) Color(0xFF93C5FD) else Color(0xFF1D4ED8)

// ── Layout (follow the theme — dark hex / light hex) ──────────────────
val AppBackground: Color get() = if (AppLook.dark) Color(0xFF0B1220) else Color(0xFFF1F5F9)
val CardSurface: Color get() = if (AppLook.dark) Color(0xFF1E293B) else Color(0xFFFFFFFF)
val SurfaceSoft: Color get() = if (AppLook.dark) Color(0xFF172033) else Color(0xFFF8FAFC)
val TextPrimary: Color get() = if (AppLook.dark) Color(0xFFF1F5F9) else Color(0xFF0F172A)
val TextSecondary: Color get() = if (AppLook.dark) Color(0xFF94A3B8) else Color(0xFF64748B)
/**
 * TextMuted is a stored value, unlike TextSecondary, so it does not change with the mode.
 */
val TextMuted: Color = Color(0xFF94A3B8)
val BorderLight: Color get() = if (AppLook.dark) Color(0xFF334155) else Color(0xFFE2E8F0)

// ── Category colors ───────────────────────────────────────────────────
val CatGreen = Color(0xFF10B981)
val CatRed = Color(0xFFEF4444)
val CatBrown = Color(0xFFD97706)
val CatYellow = Color(0xFFEAB308)
val CatPurple = Color(0xFF8B5CF6)
val CatCyan = Color(0xFF06B6D4)
val CatPink = Color(0xFFEC4899)
