/*
 * Marks a category for editing by storing it in the shared state.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.Category

private fun editInventoryCategory(cat: Category, editingCategory: MutableState<Category>) {
    editingCategory.value = cat
}
