package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.RestaurantTable
import com.zennero.app.viewmodel.PosViewModel

/** Makes sure QR ids exist, then selects [table] for the QR dialog. */
class EnsureQrIdAction(
    private val viewModel: PosViewModel,
    private val table: RestaurantTable,
    private val qrTable: MutableState<RestaurantTable?>
) : () -> kotlin.Unit {
    override fun invoke() {
        // Ids are ensured before the table is set, so the dialog opens only after this call has
        // returned.
        viewModel.ensureQrId()
        qrTable.value = table;
    }
}
