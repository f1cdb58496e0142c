/*
 * Deletes a menu item by id through the view model, then names it in the notification message.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.MenuItem
import com.zennero.app.viewmodel.PosViewModel

private fun deleteInventoryItem(
    viewModel: PosViewModel?,
    item: MenuItem,
    notificationMsg: MutableState<String>
) {
    viewModel?.deleteMenuItem(item.id)
    notificationMsg.value = "Deleted item '${item.name}'"
}
