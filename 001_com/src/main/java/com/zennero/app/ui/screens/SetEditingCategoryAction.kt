/*
 * Callback that stores the given category in the shared editingCategory state, marking it as the
 * one being edited.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.model.Category

class SetEditingCategoryAction(
    private val cat: Category,
    private val editingCategory: MutableState<Category?>,
) : () -> Unit {
    override fun invoke() {
        editingCategory.value = cat
    }
}
