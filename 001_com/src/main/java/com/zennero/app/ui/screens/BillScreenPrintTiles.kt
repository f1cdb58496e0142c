package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/** BILL screen print tile set: Receipt print-on-pay and table-KOT-only switches. */
@Composable
fun FlowRowScope.BillScreenPrintTiles(viewModel: PosViewModel, uiState: PosUiState) {
    /** BILL screen: Print bill when paid. */
    SwitchTile(
        "Print bill when paid",
        uiState.printBillOnPay,
        Icons.Default.Receipt,
        Modifier.weight(1f)
    ) { viewModel.setPrintBillOnPay(it) }
    /** BILL screen: Table kitchen ticket only. */
    SwitchTile(
        "Table: kitchen ticket only",
        uiState.kotOnlyForTables,
        Icons.Default.Restaurant,
        Modifier.weight(1f)
    ) { viewModel.setKotOnlyForTables(it) }
}
