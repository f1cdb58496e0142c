/*
 * Lays out a refresh icon, a small gap and a bold label side by side inside the caller's row, as a
 * button's body. Reading uiState.value here ties the label to the current language, so a language
 * change recomposes it with the new text.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.model.Localization
import com.zennero.app.ui.components.Text
import com.zennero.app.viewmodel.PosUiState

// Content of the "Check Status" button.
@Composable
internal fun RowScope.CheckStatusContent(uiState: State<PosUiState>) {
    // A null content description leaves the icon unannounced, so the label beside it carries the
    // meaning.
    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(20.dp))
    // The 6dp spacer separates icon and label without padding either one.
    Spacer(Modifier.width(6.dp))
    // maxLines = 1 keeps a longer translated label on a single line.
    Text(
        Localization.get("Check Status", uiState.value.currentLanguage),
        fontSize = 14.sp,
        fontWeight = FontWeight.ExtraBold,
        maxLines = 1
    )
}
