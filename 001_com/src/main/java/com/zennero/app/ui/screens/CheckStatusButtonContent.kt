/*
 * Fills a button row when invoked inside a RowScope, placing a refresh icon, a 6 dp gap and a bold
 * single-line label. The label's wording comes from Localization for the current language kept in
 * the shared UI state.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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

/** Content of the "Check Status" button row. */
class CheckStatusButtonContent(
    private val uiState: State<PosUiState>
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        // The icon has a null content description, so it is treated as decoration and the label
        // gives the meaning.
        Icon(Icons.Default.Refresh, null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        // Because uiState.value is read during composition, a change of language recomposes this
        // call and the label is looked up again; maxLines = 1 stops it from wrapping.
        Text(
            Localization.get(
                "Check Status",
                uiState.value.currentLanguage
            ),
            fontWeight = FontWeight.ExtraBold,
            fontSize = 14.sp,
            maxLines = 1
        )
    }
}
