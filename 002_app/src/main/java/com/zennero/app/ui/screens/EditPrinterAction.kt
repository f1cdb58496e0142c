/*
 * When invoked, stores the captured printer in the shared editing state so that observers of that
 * state can edit it.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.PrinterConfig

private class EditPrinterAction(
    private val printer: PrinterConfig,
    private val editingPrinter: MutableState<PrinterConfig?>
) : () -> Unit {
    override fun invoke() {
        editingPrinter.value = printer
    }
}
