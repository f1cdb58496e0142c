/*
 * Probes the printer's address and writes the result into the entry whose id matches; all other
 * entries pass through unchanged.
 */
package com.zennero.app.viewmodel

import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils

import kotlinx.coroutines.flow.update

/** Checks whether one printer is online and updates its entry in [PosUiState.printersList]. */
internal fun PosViewModel.applyPrinterOnlineStatus(printer: PrinterConfig, printerId: String) {
    // The probe runs outside update, whose lambda may run again under contention, so each call
    // checks the printer only once.
    val online = PrinterUtils.checkPrinterOnlineStatus(printer.address)
    _uiState.update { state ->
        state.copy(
            printersList = state.printersList.map {
                if (it.id == printerId) it.copy(isOnline = online) else it
            },
        )
    }
}
