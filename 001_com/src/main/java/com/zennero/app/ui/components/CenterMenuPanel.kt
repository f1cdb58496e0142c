/*
 * Composes the till's menu browser and passes every choice back through callbacks. The caller owns
 * the search text, the selected category, the filter and the item list; the panel only keeps the
 * highlighted result index and the item waiting for a size. Search keys first go through
 * onSearchKey, and only keys it declines move or use the highlight. Any tap on an item, and Enter
 * in the search, runs the same pick step. That step adds items without sizes at once and opens a
 * size menu for the rest, which then adds the sized item.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.rememberLogoBitmap
import com.zennero.app.model.Category
import com.zennero.app.model.FoodFilter
import com.zennero.app.model.Localization
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.theme.AppLook
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextPrimary
import com.zennero.app.ui.theme.TextSecondary
import java.util.Locale

/**
 * The till's menu: search, category chips, food filters and the item grid. ↑/↓ in the search
 * move the highlight over the found items, Enter adds it, Esc clears the search; other keys go to [onSearchKey] (the
 * till's shortcuts) first. An item with sizes asks for the size.
 */
@Composable
fun CenterMenuPanel(
    categories: List<Category>,
    selectedCategoryId: String?,
    menuItems: List<MenuItem>,
    searchQuery: String,
    activeFilter: FoodFilter,
    onCategorySelect: (String?) -> Unit,
    onFilterSelect: (FoodFilter) -> Unit,
    onSearchUpdate: (String) -> Unit,
    onItemClick: (MenuItem) -> Unit,
    modifier: Modifier = Modifier,
    currentLanguage: String,
    itemImages: Map<String, String> = emptyMap(),
    searchFocusRequester: FocusRequester = remember { FocusRequester() },
    onSearchFocusChange: (Boolean) -> Unit = {},
    onSearchKey: (KeyEvent) -> Boolean = { false },
    activeItemDiscounts: Map<String, Double> = emptyMap(),
    onShowTables: (() -> Unit)? = null,
) {
    // Arabic names are shown only when the language name is exactly "Arabic" and the item or
    // category has a non-blank nameAr.
    val arabic = currentLanguage == "Arabic"
    // Highlighted search result; back to the first whenever the results change.
    var highlight by remember { mutableStateOf(0) }
    // Keyed on both the query and the list, so a new list under the same query also puts the
    // highlight back on the first item.
    LaunchedEffect(searchQuery, menuItems) { highlight = 0 }
    // Holds the item whose size menu is open; null means no size menu is open.
    var sizeFor by remember { mutableStateOf<MenuItem?>(null) }
    // The single path for adding an item. Grid taps and Enter both use it, so sized items always
    // ask for a size.
    val pick: (MenuItem) -> Unit = { item -> if (item.sizeOptions.isEmpty()) onItemClick(item) else sizeFor = item }

    Column(modifier.background(MaterialBg).padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchUpdate,
                singleLine = true,
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = if (searchQuery.isNotEmpty()) {
                    { IconButton(onClick = { onSearchUpdate("") }) { Icon(Icons.Default.Close, contentDescription = "Clear") } }
                } else null,
                placeholder = { Text(Localization.get("Search items...", currentLanguage)) },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(searchFocusRequester)
                    .onFocusChanged { onSearchFocusChange(it.isFocused) }
                    .onPreviewKeyEvent { e ->
                        if (onSearchKey(e)) return@onPreviewKeyEvent true
                        // Only key-down is acted on, so a press moves the highlight once. With an
                        // empty search, the arrows, Enter and Esc fall through to the text field.
                        if (e.type != KeyEventType.KeyDown || searchQuery.isEmpty()) return@onPreviewKeyEvent false
                        when (e.key) {
                            // The highlight is clamped to the last index, floored at 0 for an
                            // empty list. For example, with 3 items and highlight 2, Down gives
                            // min(3, 2) = 2.
                            Key.DirectionDown -> { highlight = (highlight + 1).coerceAtMost((menuItems.size - 1).coerceAtLeast(0)); true }
                            // The highlight stops at the first item and does not wrap.
                            Key.DirectionUp -> { highlight = (highlight - 1).coerceAtLeast(0); true }
                            // getOrNull makes Enter do nothing on an empty list. The key is
                            // consumed either way, so it never reaches the text field.
                            Key.Enter, Key.NumPadEnter -> { menuItems.getOrNull(highlight)?.let(pick); true }
                            // Clearing the query also resets the highlight through the
                            // LaunchedEffect above.
                            Key.Escape -> { onSearchUpdate(""); true }
                            else -> false
                        }
                    },
            )
            // The tables button appears only when the caller passes a handler.
            if (onShowTables != null) {
                IconButton(onClick = onShowTables) { Icon(Icons.Default.GridView, contentDescription = "Tables", tint = PrimaryMaroon) }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Categories: "All" and the store's categories.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // "All" is shown as selected when no category id is set, and tapping it sends null.
            MenuChip(Localization.get("All", currentLanguage), selectedCategoryId == null, PrimaryMaroon) { onCategorySelect(null) }
            categories.forEach { c ->
                MenuChip(if (arabic && c.nameAr.isNotBlank()) c.nameAr else c.name, c.id == selectedCategoryId, Color(c.colorHex)) {
                    onCategorySelect(c.id)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Filter chips follow FoodFilter's declaration order, with labels translated through
            // Localization.
            FoodFilter.values().forEach { f ->
                MenuChip(Localization.get(f.label, currentLanguage), f == activeFilter, if (AppLook.dark) Color(0xFF64748B) else Color(0xFF475569)) { onFilterSelect(f) }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The empty message sits in the centre of the space left below the chips.
        if (menuItems.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(Localization.get("No items found", currentLanguage), color = TextSecondary)
            }
        }
        TouchLazyVerticalGrid(
            cells = GridCells.Adaptive(130.dp),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Cards are keyed by item id, so Compose keeps each card's remembered state when the
            // list changes. The index is compared with the highlight to mark the current result.
            itemsIndexed(menuItems, key = { _, it -> it.id }) { index, item ->
                MenuItemCard(
                    item = item,
                    arabic = arabic,
                    imagePath = itemImages[item.id],
                    discount = activeItemDiscounts[item.id],
                    highlighted = searchQuery.isNotEmpty() && index == highlight,
                    onClick = { pick(item) },
                )
            }
        }
    }
    // The size menu opens as soon as sizeFor is set. Dismissing it clears sizeFor without adding
    // anything.
    sizeFor?.let { item ->
        DropdownMenu(expanded = true, onDismissRequest = { sizeFor = null }) {
            Text(item.name, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
            // Each option's size name is translated, its price is shown, and choosing it adds the
            // item passed through forSize with that size and price.
            item.sizeOptions.forEach { (size, price) ->
                DropdownMenuItem(
                    text = { Text("${Localization.get(size, currentLanguage)}  ${money(price)}") },
                    onClick = { onItemClick(item.forSize(size, price)); sizeFor = null },
                )
            }
        }
    }
}

/**
 * Declared with a getter, so it is read from CardSurface on each access instead of being fixed
 * once.
 */
private val MaterialBg: Color get() = CardSurface.copy(alpha = 0.6f)

/**
 * Locale.ENGLISH keeps a dot and Latin digits on every device, with three decimals. For example,
 * 2.5 becomes "2.500".
 */
private fun money(v: Double) = String.format(Locale.ENGLISH, "%.3f", v)

/**
 * A selected chip is filled with its colour and has white text. An unselected chip has a 10% tint
 * and text in the colour.
 */
@Composable
private fun MenuChip(label: String, selected: Boolean, color: Color, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) color else color.copy(alpha = 0.1f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) Color.White else color,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

/** One menu item: photo (when it has one), name, price (after a live item discount, with its percent). */
@Composable
private fun MenuItemCard(
    item: MenuItem,
    arabic: Boolean,
    imagePath: String?,
    discount: Double?,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    // An unavailable card is drawn but cannot be clicked, and it carries the "Out of stock" chip
    // below.
    val available = item.isAvailable
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(CardSurface)
            .border(if (highlighted) 3.dp else 1.dp, if (highlighted) PrimaryMaroon else BorderLight, RoundedCornerShape(14.dp))
            .clickable(enabled = available, onClick = onClick),
    ) {
        // When no bitmap comes back for the path, the photo block is skipped and the card starts
        // at the name.
        val bmp = rememberLogoBitmap(imagePath)
        if (bmp != null) {
            Image(bmp, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(80.dp))
        }
        Column(Modifier.padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Veg / non-veg mark.
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (item.isVeg) Color(0xFF16A34A) else Color(0xFFDC2626)))
                Spacer(Modifier.width(4.dp))
                Text(
                    if (arabic && item.nameAr.isNotBlank()) item.nameAr else item.name,
                    fontWeight = FontWeight.Bold, fontSize = 13.sp, color = TextPrimary,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A discount counts only when it is present and above zero. For example, price
                // 2.000 at 15 shows 2.000 × 0.85 = "1.700".
                if (discount != null && discount > 0) {
                    Text(money(item.price * (1 - discount / 100.0)), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = PrimaryMaroon)
                    Spacer(Modifier.width(4.dp))
                    // Trailing zeros and then the dot are trimmed from the three-decimal text. For
                    // example, 15 gives "15.000", then "15.", then "-15%", and 12.5 gives
                    // "-12.5%".
                    Chip("-${money(discount).trimEnd('0').trimEnd('.')}%", Color(0xFFB91C1C))
                } else {
                    Text(money(item.price), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = PrimaryMaroon)
                }
                // The "S/M/L" hint is fixed text, shown for any item with size options, whatever
                // its sizes are called.
                if (item.sizeOptions.isNotEmpty()) Text("  S/M/L", fontSize = 10.sp, color = TextSecondary)
            }
            when {
                // Only the first true case gets a chip, so out of stock wins over low stock, and
                // low stock wins over chef special.
                !available -> Chip("Out of stock", Color(0xFFB91C1C))
                item.isLowStock -> Chip("${item.stock} left", Color(0xFFB45309))
                item.isChefSpecial -> Chip("★ Chef special", Color(0xFF7C3AED))
            }
        }
    }
}
