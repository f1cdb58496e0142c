/*
 * Renders one inventory grid cell for a menu item. It takes the item at the given index, looks up
 * its image URL by item id and shows a FoodItemCard. The edit and notify callbacks are action
 * objects that write into the shared editingItem and notificationMsg states.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.components.FoodItemCard
import com.zennero.app.viewmodel.PosViewModel

internal class InventoryFoodItemContent(
    private val items: List<MenuItem>,
    private val itemImagesMap: Map<String, String>,
    private val currentLanguage: String,
    private val viewModel: PosViewModel,
    private val editingItem: MutableState<MenuItem?>,
    private val notificationMsg: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // An id absent from the map yields null, which is passed on as imageUrl.
        val imgUrl = itemImagesMap[item.id]

        // Each action is remembered on its keys, so the same instance survives recompositions
        // until item (or viewModel) changes.
        FoodItemCard(
            item = item,
            lang = currentLanguage,
            imageUrl = imgUrl,
            onEditClick = remember(item) { SetEditingItemAction(item, editingItem) },
            onNotifyClick = remember(viewModel, item) { InventoryNotifyAction(viewModel, item, notificationMsg) }
        )
    }
}
