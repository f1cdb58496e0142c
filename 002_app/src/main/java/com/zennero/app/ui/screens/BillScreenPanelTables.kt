/*
 * Draws two switch tiles for how tables appear, each tied to one uiState flag. Each toggle sends
 * its new boolean to its own view model setter, and no rule linking the two switches is applied
 * here.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.GridView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

internal class BillScreenPanelTables(
    private val uiState: PosUiState,
    private val viewModel: PosViewModel
) {
    @Composable
    operator fun invoke(rowScope: FlowRowScope) {
        SwitchTile(
            title = "Show tables",
            checked = uiState.tablesOnDashboard,
            icon = Icons.Default.GridView,
            modifier = with(rowScope) { Modifier.weight(1f) },
            onCheckedChange = { viewModel.setTablesOnDashboard(it) }
        )
        SwitchTile(
            title = "Tables full page",
            checked = uiState.tablesFullPage,
            icon = Icons.Default.Fullscreen,
            modifier = with(rowScope) { Modifier.weight(1f) },
            onCheckedChange = { viewModel.setTablesFullPage(it) }
        )
    }
}
