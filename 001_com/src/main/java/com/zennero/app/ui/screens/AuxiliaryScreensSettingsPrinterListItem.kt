/*
 * Shows the PC printers panel as one lazy-list item and forwards the panel's two callbacks into
 * caller-owned state. A chosen PrinterConfig goes into the editing state, and a message string
 * goes into the notification state.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zennero.app.model.PrinterConfig
import com.zennero.app.viewmodel.PosViewModel

/** List item in the settings screen that shows the PC printers panel. */
internal class AuxiliaryScreensSettingsPrinterListItem(
    private val viewModel: PosViewModel,
    private val printersList: List<PrinterConfig>,
    private val editingPrinter: MutableState<PrinterConfig>,
    private val notificationMsg: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Both callback lambdas are remembered, so each recomposition passes the panel the same
        // instances.
        PcPrintersPanel(viewModel, printersList, remember { { it: PrinterConfig ->
            editingPrinter.value = it
        } }, remember { { it: String ->
            notificationMsg.value = it
        } })
    }
}
