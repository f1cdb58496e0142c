package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.MaroonBgSoft
import com.zennero.app.ui.theme.PrimaryMaroon
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Category
import com.zennero.app.model.Localization
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.TextPrimary
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosViewModel

/**
 * The Inventory tab: the food items, the categories and the bulk upload / download tiles, each
 * under its [InventorySubTab]. A tap on a card opens its editor; the messages of the actions show
 * in the snackbar.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun InventoryScreenView(viewModel: PosViewModel, lang: String) {
    val s by viewModel.uiState.collectAsState()
    fun t(text: String) = Localization.get(text, lang)
    var tab by remember { mutableStateOf(InventorySubTab.ITEMS) }
    var search by remember { mutableStateOf("") }
    val editingItem = remember { mutableStateOf<MenuItem?>(null) }
    val notificationMsg = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(notificationMsg.value) {
        notificationMsg.value?.let {
            viewModel.showSnackBar(it)
            notificationMsg.value = null
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(t("Inventory"), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
            Spacer(Modifier.width(8.dp))
            InventorySubTab.entries.forEach { sub ->
                InventoryChip(tab == sub, t(sub.label), sub.icon) { tab = sub }
            }
            Spacer(Modifier.weight(1f))
            when (tab) {
                InventorySubTab.ITEMS -> Button(onClick = {
                    editingItem.value = MenuItem("item_${System.currentTimeMillis()}", "", s.rawCategories.firstOrNull()?.id.orEmpty(), 0.0)
                }) { Icon(Icons.Default.Add, null); Text(t("Add Item")) }
                InventorySubTab.CATEGORIES -> Button(onClick = {
                    viewModel.editingCategory.value = Category("cat_${System.currentTimeMillis()}", "", "Fastfood", 0xFF7F1D1D)
                }) { Icon(Icons.Default.Add, null); Text(t("Add Category")) }
                InventorySubTab.BULK_IMPORT -> {}
            }
        }
        when (tab) {
            InventorySubTab.ITEMS -> ItemsGrid(viewModel, s.rawItems, s.itemImages, search, { search = it }, lang, editingItem, notificationMsg)
            InventorySubTab.CATEGORIES -> {
                val cats = s.rawCategories
                if (cats.isEmpty()) Text(t("No categories yet: add one, or upload a menu CSV."), color = TextSecondary)
                LazyVerticalGrid(
                    GridCells.Adaptive(160.dp), Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    val content = InventoryCategoryContent(cats, s.rawItems, viewModel.editingCategory, viewModel, notificationMsg)
                    items(
                        cats.size,
                        key = InventoryItemKey({ it.id }, cats),
                        contentType = InventoryItemContentType(InventoryCategoryDefaultKey, cats),
                    ) { i -> content(this, i) }
                }
            }
            InventorySubTab.BULK_IMPORT -> FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                BulkTilesContent(s.rawCategories, s.rawItems, viewModel, notificationMsg)()
            }
        }
    }

    editingItem.value?.let { item ->
        InventoryItemDialog(viewModel, item, s.rawItems.none { it.id == item.id }, lang, notificationMsg) { editingItem.value = null }
    }
    viewModel.editingCategory.value?.let { cat ->
        InventoryCategoryDialog(viewModel, cat, s.rawCategories.none { it.id == cat.id }, lang, notificationMsg) {
            viewModel.editingCategory.value = null
        }
    }
}

/** The item cards, narrowed by a search on the English or Arabic name. */
@Composable
private fun ItemsGrid(
    viewModel: PosViewModel,
    all: List<MenuItem>,
    images: Map<String, String>,
    search: String,
    onSearch: (String) -> Unit,
    lang: String,
    editingItem: MutableState<MenuItem?>,
    notificationMsg: MutableState<String?>,
) {
    OutlinedTextField(
        search, onSearch, label = { Text(Localization.get("Search items", lang)) },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    val shown = all.filter { search.isBlank() || it.name.contains(search.trim(), true) || it.nameAr.contains(search.trim(), true) }
    if (all.isEmpty()) Text(Localization.get("No food items yet: add one, or upload a menu CSV.", lang), color = TextSecondary)
    LazyVerticalGrid(
        GridCells.Adaptive(180.dp), Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val content = InventoryFoodItemContent(shown, images, lang, viewModel, editingItem, notificationMsg)
        items(
            shown.size,
            key = ItemKeyAt({ (it as MenuItem).id }, shown),
            contentType = ItemContentTypeAt(NullItemKey, shown),
        ) { i -> content(this, i) }
    }
}

/** A selectable chip of the Inventory tab and its editors. */
@Composable
internal fun InventoryChip(selected: Boolean, label: String, icon: ImageVector? = null, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(8.dp)).background(if (selected) MaroonBgSoft else CardSurface)
            .border(1.dp, if (selected) PrimaryMaroon else BorderLight, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(18.dp), tint = if (selected) PrimaryMaroon else TextSecondary)
        Text(label, fontSize = 13.sp, color = if (selected) PrimaryMaroon else TextPrimary)
    }
}
