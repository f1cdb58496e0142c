package com.zennero.app.viewmodel

import com.zennero.app.model.OrderRecord
import kotlinx.coroutines.delay

/**
 * Prints the kitchen ticket and/or the desk bill of a new phone order,
 * depending on what was already printed for it.
 */
internal class PrintNewPhoneOrderAction(
    private val order: OrderRecord,
    private val viewModel: PosViewModel
) {
    suspend fun run() {
        // "phone?" marks a kitchen print that is not settled yet; give it 8s before deciding.
        if (order.kotPrintedBy == "phone?") delay(8_000)
        val st = viewModel.phonePrintState(viewModel._uiState.value)
        val cur = st.ordersList.firstOrNull { it.id == order.id } ?: order
        if (cur.isPaid || cur.isCancelled || st.printersList.isEmpty()) return
        // Dedupe by who actually printed:
        //   - "phone"      → the kitchen ticket is already printed; this is a bill only.
        //   - "phone+bill" → ticket and bill are already printed; nothing to do.
        //   - anything else → no ticket exists yet → print the ticket, then the bill.
        Thread {
            when (cur.kotPrintedBy) {
                "phone" -> {
                    viewModel.printDeskBill(cur, st)
                }
                "phone+bill" -> {}
                else -> {
                    viewModel.printKotForRecords(cur, cur.itemsList, st)
                    viewModel.printDeskBill(cur, st)
                }
            }
        }.start()
    }
}
