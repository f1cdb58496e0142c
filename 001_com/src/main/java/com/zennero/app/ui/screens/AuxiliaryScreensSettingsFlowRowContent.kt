/*
 * Renders the printer toolbar of a settings flow row and turns each click into writes on
 * MutableState holders that the caller passes in, owns and reads. The holders are the search
 * query, a shared scanning flag, a notification text, the discovered printer lists and the
 * dialog-open flags. Three buttons set the scanning flag, do their work, then clear it. The fourth
 * only opens the add-printer dialog.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zennero.app.data.WindowsPrinters
import com.zennero.app.model.PrinterUtils
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel

/** Printer toolbar in the settings screen: search field plus status check, LAN scan, installed-printer scan and add buttons. */
internal class AuxiliaryScreensSettingsFlowRowContent(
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
    /**
     * Takes the FlowRowScope as a parameter because the spacer below needs its weight modifier,
     * which exists only inside that scope.
     */
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // Each keystroke replaces the query state, and remember keeps one lambda instance across
        // recompositions.
        OutlinedTextField(value = printerSearchQuery.value, onValueChange = remember { { it: String ->
            printerSearchQuery.value = it
        } }, modifier = Modifier.width(300.dp).heightIn(min = 46.dp), placeholder = {
        }, leadingIcon = {
        }, singleLine = true, shape = RoundedCornerShape(20.dp), colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon))
        // Weight 1 makes the spacer take the row's leftover width, which pushes the buttons after
        // it to the row's end.
        Spacer(modifier = with(flowRowScope) { Modifier.weight(1.0f) })
        // Keyed on viewModel, so the click lambda is rebuilt if a different view model is passed.
        // The other buttons remember theirs without a key.
        Button(onClick = remember(viewModel) {
            {
                isScanningPrinters.value = true
                // The scanning flag is cleared only inside this callback, after the message is
                // built from its counts: 3 online out of 5 gives "3 of 5 printers".
                viewModel.checkAllPrintersStatus { onlineCount, total ->
                    notificationMsg.value = "🔍 Printer Diagnostics: $onlineCount of $total printers are online & reachable."
                    isScanningPrinters.value = false
                }
            }
        }, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(4278355143L))) {
        }
        Button(onClick = remember {
            {
                isScanningPrinters.value = true
                // The scan runs on a new thread so the click returns at once. The found list is
                // stored before the dialog flag is set, so the dialog opens with the results
                // already in place.
                Thread {
                    val foundIps = PrinterUtils.scanLocalNetwork()
                    discoveredLanPrinters.value = foundIps
                    isScanningPrinters.value = false
                    isLanScanDialogOpen.value = true
                }.start()
            }
        }, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(4279080072L))) {
        }
        Button(onClick = remember {
            {
                isScanningPrinters.value = true
                Thread {
                    // Same order as the LAN scan: the list is set first, then the flag is cleared
                    // and the dialog is opened.
                    discoveredUsbPrinters.value = WindowsPrinters.installed()
                    isScanningPrinters.value = false
                    isUsbScanDialogOpen.value = true
                }.start()
            }
        }, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(4286331629L))) {
        }
        Button(onClick = remember {
            {
                // Only opens the dialog; it starts no scan and does not touch the scanning flag.
                isAddPrinterDialogOpen.value = true
            }
        }, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)) {
        }
    }
}
