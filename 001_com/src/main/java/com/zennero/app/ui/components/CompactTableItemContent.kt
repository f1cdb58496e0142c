/*
 * Renders the grid cell at an index as a CompactTableTile, marking it selected when its id equals
 * selectedTable's id and passing its amount.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zennero.app.model.RestaurantTable

class CompactTableItemContent(
    private val items: List<Any?>,
    private val selectedTable: RestaurantTable?,
    private val currentLanguage: String,
    private val tableAmounts: Map<String, Double>,
    private val onTableSelect: (RestaurantTable) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Fails with ClassCastException if the item at index is not a RestaurantTable.
        val table = this.items[index] as RestaurantTable
        val isSelected = selectedTable?.id == table.id
        // A table with no entry in tableAmounts gets an amount of 0.0.
        val amount = tableAmounts[table.id] ?: 0.0
        // The click handler is kept across recompositions until the callback or the table changes.
        val onClick = remember(onTableSelect, table) { { onTableSelect(table) } }
        CompactTableTile(table, isSelected, currentLanguage, amount, onClick)
    }
}
