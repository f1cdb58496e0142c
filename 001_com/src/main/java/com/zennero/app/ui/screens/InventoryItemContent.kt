/*
 * Renders one menu-item cell of a lazy grid as a FoodItemCard picked by index, with its image
 * looked up by item id. A click stores the item in editingItem. The notify toggle first calls the
 * view model, then writes a message to notificationMsg that depends on the item's captured
 * availability and notify flag.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.components.FoodItemCard
import com.zennero.app.viewmodel.PosViewModel

class InventoryItemContent(
    private val items: List<MenuItem>,
    private val itemImagesMap: Map<Int, String?>,
    private val currentLanguage: String,
    private val viewModel: PosViewModel,
    private val editingItem: MutableState<MenuItem?>,
    private val notificationMsg: MutableState<String?>
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        // An id missing from itemImagesMap gives a null imageUrl.
        val itemImage = itemImagesMap[item.id]
        FoodItemCard(
                item = item,
                currentLanguage = currentLanguage,
                onClick = { editingItem.value = item },
                imageUrl = itemImage,
                onNotifyToggle = {
                    viewModel.toggleNotifyWhenAvailable(item.id)
                    if (item.isAvailable) {
                        // For an available item this fixed message is shown, even though the
                        // toggle call above still ran.
                        notificationMsg.value = "Item is currently In Stock! You can go ahead and order it."
                    } else {
                        // The label inverts the captured notifyWhenAvailable: true gives "OFF" and
                        // false gives "ON".
                        val state = if (item.notifyWhenAvailable) "OFF" else "ON"
                        notificationMsg.value = "Notify when in stock turned $state"
                    }
                }
        )
    }
}
