package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.GridView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/** BILL screen tables tile set: Show tables and full-page switches. */
@Composable
fun FlowRowScope.BillScreenTablesTiles(viewModel: PosViewModel, uiState: PosUiState) {
    /** BILL screen: Show tables. */
    SwitchTile(
        "Show tables",
        uiState.tablesOnDashboard,
        Icons.Default.GridView,
        Modifier.weight(1f)
    ) { viewModel.setTablesOnDashboard(it) }
    /** BILL screen: Tables full page. */
    SwitchTile(
        "Tables full page",
        uiState.tablesFullPage,
        Icons.Default.Fullscreen,
        Modifier.weight(1f)
    ) { viewModel.setTablesFullPage(it) }
}
