/*
 * Opens a menu item for editing by storing it in the caller's state.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.MenuItem

private fun editInventoryItem(item: MenuItem, editingItem: MutableState<MenuItem>) {
    editingItem.value = item
}
