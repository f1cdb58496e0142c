/*
 * Acts as a no-argument callback that asks the view model to delete one table by id, then puts a
 * confirmation message into shared state for display.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.RestaurantTable
import com.zennero.app.viewmodel.PosViewModel

/** Deletes [table] and shows a confirmation message. */
class DeleteTableAction(
    private val viewModel: PosViewModel,
    private val table: RestaurantTable,
    private val notificationMsg: MutableState<String?>
) : () -> kotlin.Unit {
    override fun invoke() {
        viewModel.deleteTable(table.id)
        // The message uses the table name captured when this action was built.
        notificationMsg.value = "Table '${table.name}' deleted successfully."
    }
}
