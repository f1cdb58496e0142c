package com.zennero.app.ui.components

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * The UI language name ("English", "Arabic", "Bengali", as kept in PosUiState.currentLanguage),
 * provided by the screens so nested pieces can translate without it being passed down.
 */
val LocalAppLanguage: ProvidableCompositionLocal<String> = compositionLocalOf { "English" }
