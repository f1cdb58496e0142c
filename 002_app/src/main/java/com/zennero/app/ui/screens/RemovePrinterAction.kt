/*
 * When invoked, asks the view model to remove the captured printer by its id, then posts a
 * confirmation message.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.PrinterConfig
import com.zennero.app.viewmodel.PosViewModel

internal class RemovePrinterAction(
    private val viewModel: PosViewModel,
    private val printer: PrinterConfig,
    private val notificationMsg: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        viewModel.removePrinter(printer.id)
        // Set unconditionally once the removal call returns.
        notificationMsg.value = "Printer removed."
    }
}
