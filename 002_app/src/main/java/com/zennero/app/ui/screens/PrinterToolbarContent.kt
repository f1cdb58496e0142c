/*
 * Renders the printers tab toolbar into a caller's FlowRow as a search field, a flexible spacer
 * and four action buttons. The toolbar keeps no state of its own: every flag, result list and
 * message is written into MutableState holders owned by the hosting screen, which reads them to
 * show spinners, dialogs and notifications. Each scan first raises isScanningPrinters, then stores
 * its results, lowers the flag and opens the matching dialog.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zennero.app.data.WindowsPrinters
import com.zennero.app.model.PrinterUtils
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel

/**
 * Each holder must be the same instance the screen observes, because writes made here reach the UI
 * only through it.
 */
class PrinterToolbarContent(
    private val viewModel: PosViewModel,
    private val printerSearchQuery: MutableState<String>,
    private val isScanningPrinters: MutableState<Boolean>,
    private val notificationMsg: MutableState<String>,
    private val discoveredLanPrinters: MutableState<List<String>>,
    private val isLanScanDialogOpen: MutableState<Boolean>,
    private val discoveredUsbPrinters: MutableState<List<String>>,
    private val isUsbScanDialogOpen: MutableState<Boolean>,
    private val isAddPrinterDialogOpen: MutableState<Boolean>
) {
    // ─── Printers Tab Toolbar ─────────────────────────────
    @Composable
    fun invoke(flowRowScope: FlowRowScope) {
        // Every keystroke is stored in printerSearchQuery; nothing in this toolbar filters by it.
        OutlinedTextField(
            value = printerSearchQuery.value,
            onValueChange = { printerSearchQuery.value = it },
            modifier = Modifier.width(300.dp).heightIn(min = 46.dp),
            placeholder = { Text("Search printers...") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(20.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = PrimaryMaroon
            )
        )

        // Modifier.weight exists only inside FlowRowScope, so the passed scope is entered here;
        // the weighted spacer takes the remaining width of its line and pushes the buttons to the
        // far end.
        with(flowRowScope) {
            Spacer(modifier = Modifier.weight(1f))
        }

        // The message is built from the callback's two counts, so online 3 and total 5 gives "3 of
        // 5 printers are online".
        Button(
            onClick = {
                isScanningPrinters.value = true
                viewModel.checkAllPrintersStatus { online, total ->
                    notificationMsg.value = "🔍 Printer Diagnostics: $online of $total printers are online & reachable."
                    // The scanning flag is lowered only inside this callback, so it stays raised
                    // until the view model reports back.
                    isScanningPrinters.value = false
                }
            },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0284C7)) // Blue for network status
        ) { Text("Check Status") }

        Button(
            onClick = {
                isScanningPrinters.value = true
                Thread {
                    // The scan runs on a new thread, so the click returns at once; the dialog
                    // opens after the results are stored, even when the list is empty.
                    val found = PrinterUtils.scanLocalNetwork()
                    discoveredLanPrinters.value = found
                    isScanningPrinters.value = false
                    isLanScanDialogOpen.value = true
                }.start()
            },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0D9488)) // Teal for LAN scan
        ) { Text("Scan LAN") }

        Button(
            onClick = {
                isScanningPrinters.value = true
                Thread {
                    // Installed printers are listed on their own thread and follow the same store,
                    // lower-flag, open-dialog order as the LAN scan.
                    val found = WindowsPrinters.installed()
                    discoveredUsbPrinters.value = found
                    isScanningPrinters.value = false
                    isUsbScanDialogOpen.value = true
                }.start()
            },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7C3AED)) // Violet for local USB scan
        ) { Text("Scan USB") }

        // Opening this dialog does not touch the scanning flag.
        Button(
            onClick = {
                isAddPrinterDialogOpen.value = true
            },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)
        ) { Text("Add Printer") }
    }

}
