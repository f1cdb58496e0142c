package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zennero.app.model.Localization
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.StatusAvailableBg
import com.zennero.app.ui.theme.StatusAvailableDark
import com.zennero.app.ui.theme.StatusOccupiedBg
import com.zennero.app.ui.theme.StatusOccupiedDark
import com.zennero.app.ui.theme.StatusReservedBg
import com.zennero.app.ui.theme.StatusReservedDark
import com.zennero.app.ui.theme.TextPrimary
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import java.util.Locale

/** Background and text colour of a table in [status]. */
private fun statusColors(status: TableStatus): Pair<Color, Color> = when (status) {
    TableStatus.AVAILABLE -> StatusAvailableBg to StatusAvailableDark
    TableStatus.OCCUPIED -> StatusOccupiedBg to StatusOccupiedDark
    TableStatus.RESERVED -> StatusReservedBg to StatusReservedDark
}

private fun statusLabel(status: TableStatus, lang: String): String = when (status) {
    TableStatus.AVAILABLE -> Localization.get("Available", lang)
    TableStatus.OCCUPIED -> Localization.get("Occupied", lang)
    TableStatus.RESERVED -> Localization.get("Reserved", lang)
}

private fun amountText(v: Double) = String.format(Locale.ENGLISH, "%.3f", v)

/** Title row of the table panels: the name, the shortcut help and the full-page toggle. */
@Composable
private fun TablePanelHeader(
    currentLanguage: String,
    onShowShortcuts: () -> Unit,
    fullPage: Boolean,
    onFullPageToggle: (() -> Unit)?,
) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.TableRestaurant, contentDescription = null, tint = PrimaryMaroon, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text(
            Localization.get("Tables", currentLanguage), fontWeight = FontWeight.ExtraBold, fontSize = 16.sp,
            color = TextPrimary, modifier = Modifier.weight(1f), maxLines = 1,
        )
        IconButton(onClick = onShowShortcuts, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.Keyboard, contentDescription = "Shortcuts (F12)", tint = TextSecondary)
        }
        if (onFullPageToggle != null) {
            IconButton(onClick = onFullPageToggle, modifier = Modifier.size(32.dp)) {
                Icon(if (fullPage) Icons.Default.FullscreenExit else Icons.Default.Fullscreen, contentDescription = null, tint = TextSecondary)
            }
        }
    }
}

/**
 * The till's table map: a grid of [TableCard]s with each occupied table's bill amount. [fullPage]
 * is the map over the whole dashboard; [onFullPageToggle] switches between the two.
 */
@Composable
fun LeftTablePanel(
    allTables: List<RestaurantTable>,
    selectedTable: RestaurantTable?,
    onTableSelect: (RestaurantTable) -> Unit,
    modifier: Modifier = Modifier,
    currentLanguage: String,
    onShowShortcuts: () -> Unit,
    fullPage: Boolean = false,
    tableAmounts: Map<String, Double> = emptyMap(),
    onFullPageToggle: (() -> Unit)? = null,
) {
    // Number order; the grid's pieces look items up by index in this list.
    val items: List<Any?> = remember(allTables) { allTables.sortedWith(ByTableNumber()) }
    val cell = LeftTableItemContent(items, selectedTable, currentLanguage, tableAmounts, onTableSelect)
    Column(modifier.background(CardSurface).padding(4.dp)) {
        TablePanelHeader(currentLanguage, onShowShortcuts, fullPage, onFullPageToggle)
        TouchLazyVerticalGrid(
            cells = GridCells.Adaptive(if (fullPage) 130.dp else 96.dp),
            modifier = Modifier.fillMaxWidth().padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(
                count = items.size,
                key = LeftTableKey({ (it as RestaurantTable).id }, items),
                contentType = LeftTableContentType(LeftTableNullKey, items),
            ) { index -> cell(this, index) }
        }
    }
}

/** The narrow-screen table column: small [CompactTableTile]s in one or two columns. */
@Composable
fun CompactTablePanel(
    allTables: List<RestaurantTable>,
    selectedTable: RestaurantTable?,
    onTableSelect: (RestaurantTable) -> Unit,
    modifier: Modifier = Modifier,
    currentLanguage: String,
    onShowShortcuts: () -> Unit,
    tableAmounts: Map<String, Double> = emptyMap(),
) {
    val items: List<Any?> = remember(allTables) { allTables.sortedWith(ByTableNumber()) }
    val cell = CompactTableItemContent(items, selectedTable, currentLanguage, tableAmounts, onTableSelect)
    Column(modifier.background(CardSurface).padding(2.dp)) {
        TablePanelHeader(currentLanguage, onShowShortcuts, false, null)
        TouchLazyVerticalGrid(
            cells = GridCells.Adaptive(60.dp),
            modifier = Modifier.fillMaxWidth().padding(2.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(
                count = items.size,
                key = CompactTableKey({ (it as RestaurantTable).id }, items),
                contentType = CompactTableContentType(CompactTableNullKey, items),
            ) { index -> cell(this, index) }
        }
    }
}

/** One table of the map: number, name, status, seats and the open bill's amount. */
@Composable
fun TableCard(
    table: RestaurantTable,
    isSelected: Boolean,
    currentLanguage: String,
    amount: Double,
    onClick: () -> Unit,
) {
    val (bg, fg) = statusColors(table.status)
    Column(
        Modifier
            .fillMaxWidth()
            .height(96.dp)
            .background(bg, RoundedCornerShape(14.dp))
            .border(if (isSelected) 3.dp else 1.dp, if (isSelected) PrimaryMaroon else fg.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("${table.number}", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, color = fg)
        Text(table.name, fontSize = 11.sp, color = fg, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (amount > 0.0) {
            Text(amountText(amount), fontSize = 12.sp, fontWeight = FontWeight.Bold, color = fg)
        } else {
            Text("${statusLabel(table.status, currentLanguage)} · ${table.capacity}", fontSize = 10.sp, color = fg, maxLines = 1)
        }
    }
}

/** A small table tile for the compact column: number and amount. */
@Composable
fun CompactTableTile(
    table: RestaurantTable,
    isSelected: Boolean,
    currentLanguage: String,
    amount: Double,
    onClick: () -> Unit,
) {
    val (bg, fg) = statusColors(table.status)
    Column(
        Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(bg, RoundedCornerShape(10.dp))
            .border(if (isSelected) 3.dp else 1.dp, if (isSelected) PrimaryMaroon else fg.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("${table.number}", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = fg)
        Text(
            if (amount > 0.0) amountText(amount) else statusLabel(table.status, currentLanguage),
            fontSize = 9.sp, color = fg, maxLines = 1,
        )
    }
}

/** A table in the header's table picker: number and status. */
@Composable
fun TableTile(
    table: RestaurantTable,
    selected: Boolean,
    currentLanguage: String,
    onClick: () -> Unit,
) {
    val (bg, fg) = statusColors(table.status)
    Column(
        Modifier
            .size(72.dp)
            .background(bg, RoundedCornerShape(12.dp))
            .border(if (selected) 3.dp else 1.dp, if (selected) PrimaryMaroon else fg, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("${table.number}", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = fg)
        Text(statusLabel(table.status, currentLanguage), fontSize = 9.sp, color = fg, maxLines = 1)
    }
}

/** Status count in the table dialog's legend. */
@Composable
fun LegendChip(label: String, count: Int, bg: Color, fg: Color) {
    Row(
        Modifier.background(bg, RoundedCornerShape(20.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, fontSize = 12.sp, color = fg)
        Spacer(Modifier.width(6.dp))
        Text("$count", fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, color = fg)
    }
}

/** Table picker (choose a table, or the target of a transfer). */
@Composable
fun TableSelectionDialog(
    tables: List<RestaurantTable>,
    selectedTableId: String?,
    currentLanguage: String,
    onSelect: (RestaurantTable) -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.widthIn(max = 560.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = CardSurface),
        ) {
            TableSelectionDialogCardContent(tables, selectedTableId.orEmpty(), currentLanguage, onSelect, onDismiss)
        }
    }
}

/**
 * The header's table box: the selected table (or "Takeaway"); a click opens a picker of this
 * branch's tables.
 */
@Composable
fun VirtualTableBox(uiState: PosUiState, viewModel: PosViewModel) {
    var open by remember { mutableStateOf(false) }
    val lang = uiState.currentLanguage
    val table = uiState.selectedTable
    Box {
        Row(
            Modifier
                .background(Color.White.copy(alpha = 0.15f), RoundedCornerShape(10.dp))
                .clickable { open = true }
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.TableRestaurant, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(
                table?.name ?: Localization.get("Takeaway", lang),
                color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            val tables = uiState.myTables
            if (tables.isEmpty()) {
                Text("No tables yet. Add tables in Settings.", modifier = Modifier.padding(12.dp), color = Color.Gray, fontSize = 13.sp)
            } else {
                TouchLazyVerticalGrid(
                    cells = GridCells.Fixed(5),
                    modifier = Modifier.width(420.dp).height(320.dp).padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    val items: List<Any?> = tables.sortedWith(ByTableNumber())
                    items(
                        count = items.size,
                        key = ItemKeyAt({ (it as RestaurantTable).id }, items),
                        contentType = ItemContentTypeAt(NullItemKey, items),
                        itemContent = tableItemContent(items, table?.id, lang) { viewModel.selectTable(it); open = false },
                    )
                }
            }
        }
    }
}
