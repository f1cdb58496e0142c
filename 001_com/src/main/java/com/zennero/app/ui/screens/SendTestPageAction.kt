/*
 * A no-argument callback that sends a generated test page to one printer on a background thread.
 * It shows a sending notice at once, then probes the printer and prints only if the probe says it
 * is online. It then replaces the notice with a success or failure message and finally asks the
 * view model to recheck the status of all printers.
 */
package com.zennero.app.ui.screens

import com.zennero.app.viewmodel.PosViewModel

private class SendTestPageAction(
    private val printer: com.zennero.app.model.PrinterConfig,
    private val notificationMsg: androidx.compose.runtime.MutableState<String>,
    private val viewModel: PosViewModel
) : () -> Unit {
    override fun invoke() {
        // The test text is built on the calling thread, before the worker starts, from the name,
        // address and assigned station held by this instance.
        val testText = com.zennero.app.model.PrinterUtils.generateTestPageText(
            printer.name,
            printer.address,
            printer.assignedStation
        )
        notificationMsg.value = "🖨️ Sending test page to ${printer.name}..."
        // A plain thread keeps the status probe and the send off the calling thread, so invoke
        // returns as soon as the sending notice is set.
        Thread {
            // Only print once the printer has answered the status check.
            val online = com.zennero.app.model.PrinterUtils.checkPrinterOnlineStatus(printer.address)
            // The && short-circuits, so an offline printer is never sent data and success is
            // simply false.
            val success = online &&
                com.zennero.app.model.PrinterUtils.sendPrintData(printer.address, testText)
            val resultMsg = when {
                success -> "🖨️ Test page sent to ${printer.name} (${printer.address})!"
                // The failure text depends on the address kind: Windows printer addresses get a
                // cable, power and paper hint. Any other address gets the PC's local subnets
                // joined with " / ", or "no network" when that joined list is blank.
                com.zennero.app.data.WindowsPrinters.isWindowsAddress(printer.address) ->
                    "❌ ${printer.name} is not printing. Check the USB cable, " +
                        "power and paper, then clear stuck jobs."
                else -> "❌ No printer answers at ${printer.address}. This PC is on " +
                    "${com.zennero.app.model.PrinterUtils.localSubnets()
                        .joinToString(" / ") { subnetLabel(it) }
                        .ifBlank { "no network" }}. Check the printer's cable and " +
                    "its IP (print its self-test page)."
            }
            notificationMsg.value = resultMsg
            // Re-run the status probe so the Settings list refreshes.
            viewModel.checkAllPrintersStatus { _, _ -> }
        }.start()
    }
}
