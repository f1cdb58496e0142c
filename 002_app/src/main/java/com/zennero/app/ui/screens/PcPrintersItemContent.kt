/*
 * Wraps PcPrintersPanel as a lazy list item and turns its edit and message callbacks into writes
 * to caller-owned state.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zennero.app.model.PrinterConfig
import com.zennero.app.viewmodel.PosViewModel

class PcPrintersItemContent(
    private val viewModel: PosViewModel,
    private val printersList: List<PrinterConfig>,
    private val editingPrinter: MutableState<PrinterConfig?>,
    private val notificationMsg: MutableState<String>
) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope) {
        // Picking a printer replaces editingPrinter, and each panel message replaces
        // notificationMsg.
        com.zennero.app.ui.screens.PcPrintersPanel(viewModel, printersList, { editingPrinter.value = it }, { notificationMsg.value = it })
    }

}
