/*
 * Builds one switch tile per pinRows entry, in list order, so the caller decides which PIN
 * settings appear and how they are labelled. An empty list draws nothing, and two entries with the
 * same key draw two tiles bound to one setting.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

internal class BillScreenPanelPinRows(
    private val pinRows: List<Triple<String, String, ImageVector>>,
    private val uiState: PosUiState,
    private val viewModel: PosViewModel
) {
    @Composable
    operator fun invoke(rowScope: FlowRowScope) {
        // Each row is (key, label, icon); a PIN is required unless its key is in pinOff
        pinRows.forEach { (key, label, icon) ->
            SwitchTile(
                title = label,
                checked = key !in uiState.pinOff,
                icon = icon,
                modifier = with(rowScope) { Modifier.weight(1f) },
                onCheckedChange = { viewModel.setPinRequired(key, it) }
            )
        }
    }
}
