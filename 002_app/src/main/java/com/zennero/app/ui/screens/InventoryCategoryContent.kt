/*
 * Draws one category tile in the inventory grid: a fixed-height, bordered, clickable card with the
 * category's colour and its menu-item count. Clicking runs a remembered edit action that targets
 * editingCategory. The inner card content receives viewModel and notificationMsg so it can act on
 * the category and report back.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.viewmodel.PosViewModel

internal class InventoryCategoryContent(
    private val items: List<Category>,
    private val menuItemsList: List<MenuItem>,
    private val editingCategory: MutableState<Category?>,
    private val viewModel: PosViewModel,
    private val notificationMsg: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val cat = items[index]
        // Color reads colorHex as packed ARGB, so the alpha byte must be set: 0xFF4CAF50 is
        // opaque, while 0x4CAF50 has alpha 0 and draws fully transparent.
        val catColor = Color(cat.colorHex)
        // Scans the whole menu list on every composition of this tile. A category with no matching
        // items gets 0.
        val itemCount = menuItemsList.count { it.categoryId == cat.id }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(112.dp)
                .clickable(onClick = remember(cat) { SetEditingCategoryAction(cat, editingCategory) }),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = CardSurface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, BorderLight),
            content = { InventoryCategoryCard(viewModel, cat, catColor, itemCount, notificationMsg) },
        )
    }
}
