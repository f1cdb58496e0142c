/*
 * Callback that deletes the category by id through the view model, when one is present, then
 * always sets a notification naming the removed category.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.model.Category
import com.zennero.app.viewmodel.PosViewModel

class DeleteCategoryAction(
    private val viewModel: PosViewModel?,
    private val cat: Category,
    private val notificationMsg: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        viewModel?.deleteCategory(cat.id)
        notificationMsg.value = "Category '${cat.name}' removed."
    }
}
