/*
 * Builds test-page text for a printer and shows a "sending" message right away. It then starts a
 * new thread running SendTestPageTask, which later overwrites that message with the result.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.viewmodel.PosViewModel

internal class SendTestPageAction(
    private val printer: PrinterConfig,
    private val notificationMsg: MutableState<String?>,
    private val viewModel: PosViewModel
) : () -> Unit {
    override fun invoke() {
        val testText = PrinterUtils.generateTestPageText(printer.name, printer.address, printer.assignedStation)
        notificationMsg.value = "🖨️ Sending test page to ${printer.name}..."
        // A separate thread keeps the online check and the send off the calling thread.
        Thread(
            SendTestPageTask(
                printer,
                testText,
                viewModel,
                notificationMsg
            )
        ).start()
    }
}
