/*
 * Callback that deletes the menu item by id through the view model, when one is present, then
 * always sets a notification naming the deleted item.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.model.MenuItem
import com.zennero.app.viewmodel.PosViewModel

class DeleteItemAction(
    private val viewModel: PosViewModel?,
    private val item: MenuItem,
    private val notificationMsg: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        viewModel?.deleteMenuItem(item.id)
        notificationMsg.value = "Deleted item '${item.name}'"
    }
}
