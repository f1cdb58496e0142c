/*
 * Callback that stores the given menu item in the shared editingItem state, marking it for
 * editing.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.model.MenuItem

class SetEditingItemAction(
    private val item: MenuItem,
    private val editingItem: MutableState<MenuItem?>,
) : () -> Unit {
    override fun invoke() {
        editingItem.value = item
    }
}
