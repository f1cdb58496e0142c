/*
 * Renders one category cell of a lazy grid as a clickable card, invoked with the cell's index. The
 * index picks a category from items. The card shows that category's color, the number of menu
 * items that belong to it and nested card content. A click writes the category into the shared
 * editingCategory state, and the view model and notificationMsg are handed down to the nested
 * content.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.viewmodel.PosViewModel

class InventoryCategoryItemContent(
    private val items: List<Category>,
    private val menuItemsList: List<MenuItem>,
    private val editingCategory: MutableState<Category?>,
    private val viewModel: PosViewModel,
    private val notificationMsg: MutableState<String?>
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The grid's item count must match items.size, or this lookup throws
        // IndexOutOfBoundsException.
        val cat = items[index]
        // colorHex goes straight into Color's numeric constructor, so it must already be a packed
        // ARGB number.
        val catColor = Color(cat.colorHex)
        // The whole of menuItemsList is scanned on each composition of this cell. For example,
        // three menu items whose categoryId equals cat.id give a count of 3.
        val count = menuItemsList.count { it.categoryId == cat.id }

        Card(
                modifier = Modifier
                        .fillMaxWidth()
                        .height(112.dp)
                        .clickable { editingCategory.value = cat },
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(
                        containerColor = CardSurface
                ),
                elevation = CardDefaults.cardElevation(
                        defaultElevation = 2.dp
                ),
                border = BorderStroke(1.dp, BorderLight)
        ) {
            // viewModel and notificationMsg are passed through so the nested content can act on
            // this category and post a message.
            InventoryCategoryCardContent(viewModel, cat, catColor, count, notificationMsg)
        }
    }
}
