package com.zennero.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.zennero.app.ui.components.LocalAppLanguage
import com.zennero.app.ui.components.ProvideScreenInfo
import com.zennero.app.viewmodel.PosViewModel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// Function keys that the dashboard handles as shortcuts.
private val shortcutFunctionKeys = setOf(
    Key.F1,
    Key.F2,
    Key.F3,
    Key.F4,
    Key.F5,
    Key.F6,
    Key.F8,
    Key.F9,
    Key.F10,
    Key.F11,
    Key.F12,
    Key.NumPadAdd,
    Key.NumPadSubtract,
    Key.DirectionLeft,
    Key.DirectionRight
)

@Composable
fun DashboardScreen(viewModel: PosViewModel, modifier: Modifier = Modifier) {
    // Only the current language is observed, so other state changes don't recompose here.
    val languageFlow = remember {
        // Remembered without keys so the mapped flow isn't rebuilt on recomposition, which would
        // restart collection.
        viewModel.uiState.map { it.currentLanguage }.distinctUntilChanged()
    }
    // Seeded from the current state so the first frame already uses the right language.
    val language by languageFlow.collectAsState(viewModel.uiState.value.currentLanguage)
    
    // Only the exact string "Arabic" switches to right-to-left; every other value lays out
    // left-to-right.
    CompositionLocalProvider(
        LocalAppLanguage provides language,
        LocalLayoutDirection provides if (language == "Arabic") LayoutDirection.Rtl else LayoutDirection.Ltr
    ) {
        // Inside the providers, so content sees the chosen language and direction.
        ProvideScreenInfo {
            DashboardScreenContent(viewModel, modifier)
        }
    }
}
