/*
 * Wraps one printer as a no-argument callback that, when invoked, puts it into the shared
 * editing-printer state.
 */
package com.zennero.app.ui.screens

private class EditPrinterAction(
    private val printer: com.zennero.app.model.PrinterConfig,
    private val editingPrinter: androidx.compose.runtime.MutableState<com.zennero.app.model.PrinterConfig?>
) : () -> Unit {
    override fun invoke() {
        editingPrinter.value = printer
    }
}
