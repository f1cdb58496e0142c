/*
 * Checks one printer's address and writes the result into the isOnline flag of the matching
 * printersList entry in _uiState. The check runs on the calling thread before the state update,
 * and entries with other ids are copied through unchanged.
 */
package com.zennero.app.viewmodel

import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import kotlinx.coroutines.flow.update

/**
 * Refreshes the online status of a printer.
 */
private class RefreshPrinterStatusAction(
    private val printer: PrinterConfig,
    private val viewModel: PosViewModel,
    private val printerId: String
) {
    fun run() {
        val online = PrinterUtils.checkPrinterOnlineStatus(printer.address)
        viewModel._uiState.update { state ->
            state.copy(printersList = state.printersList.map {
                if (it.id == printerId) it.copy(isOnline = online) else it
            })
        }
    }
}
