package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.appLanguages
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/** The phone top bar's language menu: one entry per language, the current one in bold; a pick closes the menu. */
fun MobileOrderLanguageMenuContent(
    viewModel: PosViewModel,
    uiState: State<PosUiState>,
    languageMenu: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    appLanguages.forEach { (key, name) ->
        DropdownMenuItem(
            text = { Text(name, fontWeight = if (key == uiState.value.currentLanguage) FontWeight.Bold else null) },
            onClick = {
                languageMenu.value = false
                viewModel.setLanguage(key)
            },
        )
    }
}
