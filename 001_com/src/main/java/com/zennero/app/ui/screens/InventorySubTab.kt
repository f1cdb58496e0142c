/*
 * Inventory screen sub-tabs, each pairing a display label with a Material icon. Declaration order
 * gives the ordinals: ITEMS is 0, CATEGORIES is 1 and BULK_IMPORT is 2.
 */
package com.zennero.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.UploadFile

enum class InventorySubTab(val label: String, val icon: androidx.compose.ui.graphics.vector.ImageVector) {
    ITEMS("Food Items List", Icons.Default.Fastfood),
    CATEGORIES("Categories Setup", Icons.Default.Category),
    BULK_IMPORT("Bulk Upload / Download", Icons.Default.UploadFile)
}
