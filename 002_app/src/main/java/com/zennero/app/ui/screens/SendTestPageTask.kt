/*
 * Checks that a printer is online, sends it the test text, and writes a success or troubleshooting
 * message to the shared notification state. It then asks the view model to refresh the status of
 * all printers.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.data.WindowsPrinters
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.viewmodel.PosViewModel

internal class SendTestPageTask(
    private val printer: PrinterConfig,
    private val testText: String,
    private val viewModel: PosViewModel,
    private val notificationMsg: MutableState<String?>
) : Runnable {
    override fun run() {
        // Test the printer's own address
        val success =
            PrinterUtils.checkPrinterOnlineStatus(printer.address) &&
                PrinterUtils.sendPrintData(printer.address, testText)
        notificationMsg.value = if (success) {
            "🖨️ Test page sent to ${printer.name} (${printer.address})!"
        } else {
            // Windows printer addresses get USB, power and paper advice. Other addresses list the
            // local subnets, e.g. "192.168.1.x / 10.0.0.x", or "no network" when the joined list
            // is blank.
            if (WindowsPrinters.isWindowsAddress(printer.address)) {
                "❌ ${printer.name} is not printing. Check the USB cable, power and paper, then clear stuck jobs."
            } else {
                "❌ No printer answers at ${printer.address}. This PC is on ${
                    PrinterUtils.localSubnets().joinToString(" / ", transform = SubnetSuffixTransform)
                        .ifBlank { "no network" }
                }. Check the printer's cable and its IP (print its self-test page)."
            }
        }

        viewModel.checkAllPrintersStatus(NoOpStatusCallback)
    }
}
