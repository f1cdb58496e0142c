package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.model.RestaurantTable
import com.zennero.app.viewmodel.PosViewModel

// Makes sure QR ids exist, then selects the table whose QR code is shown.
internal fun ensureQrIdAction(
    viewModel: PosViewModel,
    table: RestaurantTable,
    qrTable: MutableState<RestaurantTable?>
): () -> Unit = {
    viewModel.ensureQrId()
    qrTable.value = table
}
