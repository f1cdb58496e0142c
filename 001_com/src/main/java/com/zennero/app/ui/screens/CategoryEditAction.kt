package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.Category
import com.zennero.app.viewmodel.PosViewModel

/**
 * The edit button on a category card: opens the category editor, which the Inventory tab keeps
 * in [PosViewModel.editingCategory]. Usable wherever a () -> Unit callback is expected.
 */
class CategoryEditAction(
    private val viewModel: PosViewModel,
    private val cat: Category,
    private val notificationMsg: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A message still on show belongs to the previous action.
        notificationMsg.value = null
        SetEditingCategoryAction(cat, viewModel.editingCategory)()
    }
}
