/*
 * Removes a category by id through the view model, then sets the notification text to name it.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.Category
import com.zennero.app.viewmodel.PosViewModel

private fun deleteInventoryCategory(
    viewModel: PosViewModel?,
    cat: Category,
    notificationMsg: MutableState<String>
) {
    viewModel?.deleteCategory(cat.id)
    notificationMsg.value = "Category '${cat.name}' removed."
}
