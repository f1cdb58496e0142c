/*
 * Shows the print-related switch tiles and the cash + card one for the caller's flow row, reading their state from the
 * given uiState. Toggling one passes the new value straight to its matching view model setter;
 * nothing is printed or changed here directly.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

internal class BillScreenPanelPrintOptions(
    private val uiState: PosUiState,
    private val viewModel: PosViewModel
) {
    @Composable
    operator fun invoke(rowScope: FlowRowScope) {
        SwitchTile(
            title = "Print bill when paid",
            checked = uiState.printBillOnPay,
            icon = Icons.Default.Receipt,
            modifier = with(rowScope) { Modifier.weight(1f) },
            onCheckedChange = { viewModel.setPrintBillOnPay(it) }
        )
        // Given the same weight 1f as the bill tile, it takes half of a shared line, or the whole
        // line when the row wraps.
        SwitchTile(
            title = "Table: kitchen ticket only",
            checked = uiState.kotOnlyForTables,
            icon = Icons.Default.Restaurant,
            modifier = with(rowScope) { Modifier.weight(1f) },
            onCheckedChange = { viewModel.setKotOnlyForTables(it) }
        )
        SwitchTile(
            title = "Cash + Card: ask the amounts",
            checked = uiState.paymentEntryEnabled,
            icon = Icons.Default.Payments,
            modifier = with(rowScope) { Modifier.weight(1f) },
            onCheckedChange = { viewModel.setPaymentEntryEnabled(it) }
        )
    }
}
