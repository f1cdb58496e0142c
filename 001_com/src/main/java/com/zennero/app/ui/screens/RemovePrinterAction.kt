/*
 * A no-argument callback that removes the printer by its id through the view model, then posts a
 * confirmation to the shared notification state.
 */
package com.zennero.app.ui.screens

import com.zennero.app.viewmodel.PosViewModel

private class RemovePrinterAction(
    private val viewModel: PosViewModel,
    private val printer: com.zennero.app.model.PrinterConfig,
    private val notificationMsg: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        viewModel.removePrinter(printer.id)
        notificationMsg.value = "Printer removed."
    }
}
