package com.zennero.app.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zennero.app.model.RestaurantTable

/** Grid cell content showing the table at the given index. */
fun tableItemContent(
    items: List<Any?>,
    selectedTableId: String?,
    currentLanguage: String,
    onSelect: (RestaurantTable) -> Unit,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val table = items[index] as RestaurantTable
    TableTile(
        table = table,
        selected = table.id == selectedTableId,
        currentLanguage = currentLanguage,
        onClick = remember(onSelect, table) { SelectTableAction(onSelect, table) }
    )
}
