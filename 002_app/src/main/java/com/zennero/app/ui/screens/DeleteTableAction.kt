package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.model.RestaurantTable
import com.zennero.app.viewmodel.PosViewModel

// Deletes the table and reports it through the notification message.
internal fun deleteTableAction(
    viewModel: PosViewModel,
    table: RestaurantTable,
    notificationMsg: MutableState<String?>
): () -> Unit = {
    viewModel.deleteTable(table.id)
    notificationMsg.value = "Table '${table.name}' deleted successfully."
}
