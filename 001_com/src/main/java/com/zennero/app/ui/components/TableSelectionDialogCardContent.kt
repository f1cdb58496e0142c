/*
 * Renders the body of a table-picking dialog: a header with a close button, a legend that counts
 * tables per status, and a grid of tappable table tiles. TableSelectionDialogCardContent builds
 * the header and legend, then passes each table, in table-number order, to TableSelectionItem. No
 * selection state is held here. The caller supplies selectedTableId, receives the tapped
 * RestaurantTable through onSelect, and is told about the close button through onDismiss. Legend
 * chips and tiles use the same status-to-colour pairs, so each tile matches its legend entry.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.StatusAvailableBg
import com.zennero.app.ui.theme.StatusAvailableDark
import com.zennero.app.ui.theme.StatusOccupiedBg
import com.zennero.app.ui.theme.StatusOccupiedDark
import com.zennero.app.ui.theme.StatusReservedBg
import com.zennero.app.ui.theme.StatusReservedDark
import com.zennero.app.ui.theme.TextPrimary

/**
 * Rebuilds everything from its arguments on each recomposition. The highlighted tile changes only
 * after the caller reacts to onSelect by passing a new selectedTableId.
 */
@Composable
internal fun ColumnScope.TableSelectionDialogCardContent(
    tables: List<RestaurantTable>,
    selectedTableId: String,
    currentLanguage: String,
    onSelect: (RestaurantTable) -> Unit,
    onDismiss: () -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.TableRestaurant,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = PrimaryMaroon
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Weight 1f gives the title all the row width left after the icon and spacer, which
            // pushes the close button to the far end.
            Text(
                text = Localization.get("Select Table", currentLanguage),
                fontWeight = FontWeight.ExtraBold,
                fontSize = 20.sp,
                color = TextPrimary,
                modifier = Modifier.weight(1f)
            )
            // Closing only calls onDismiss and never calls onSelect, so the caller's current
            // selection is left as it was.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }

        // Legend with the number of tables per status
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The when blocks below compile without an else branch, so these three statuses cover
            // every table and the counts add up to tables.size. For example, 8 tables might show 5
            // available, 2 occupied and 1 reserved. Each count walks the whole list.
            LegendChip(
                Localization.get("Available", currentLanguage),
                tables.count { it.status == TableStatus.AVAILABLE },
                StatusAvailableBg,
                StatusAvailableDark
            )
            LegendChip(
                Localization.get("Occupied", currentLanguage),
                tables.count { it.status == TableStatus.OCCUPIED },
                StatusOccupiedBg,
                StatusOccupiedDark
            )
            LegendChip(
                Localization.get("Reserved", currentLanguage),
                tables.count { it.status == TableStatus.RESERVED },
                StatusReservedBg,
                StatusReservedDark
            )
        }

        // With an empty list the legend still appears, showing three zero counts, and this hint
        // takes the place of the grid.
        if (tables.isEmpty()) {
            Text(
                text = "No tables yet. Add tables in Settings.",
                modifier = Modifier
                    .padding(vertical = 24.dp)
                    .fillMaxWidth(),
                color = Color.Gray,
                fontSize = 13.sp
            )
        } else {
            // Adaptive cells use 96dp as the minimum column width, so the column count follows the
            // dialog width. The height cap keeps a long list inside 460dp instead of stretching
            // the card.
            TouchLazyVerticalGrid(
                cells = GridCells.Adaptive(96.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 460.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Sorting by number orders the tiles however the list arrives. Keying by id keeps
                // each tile's identity stable when tables change. Ids must be unique, because
                // duplicate keys in a lazy grid cause an exception.
                items(tables.sortedBy { it.number }, key = { it.id }) { table ->
                    TableSelectionItem(
                        table = table,
                        selectedTableId = selectedTableId,
                        currentLanguage = currentLanguage,
                        onSelect = onSelect
                    )
                }
            }
        }
    }
}

/**
 * Draws one fixed-size tile showing the table number and status, and adds a check mark when the
 * tile is the current selection.
 */
@Composable
private fun TableSelectionItem(
    table: RestaurantTable,
    selectedTableId: String,
    currentLanguage: String,
    onSelect: (RestaurantTable) -> Unit
) {
    // The dark shade colours the border, the number and the status label. The pale shade fills the
    // background.
    val dark = when (table.status) {
        TableStatus.AVAILABLE -> StatusAvailableDark
        TableStatus.OCCUPIED -> StatusOccupiedDark
        TableStatus.RESERVED -> StatusReservedDark
    }
    val bg = when (table.status) {
        TableStatus.AVAILABLE -> StatusAvailableBg
        TableStatus.OCCUPIED -> StatusOccupiedBg
        TableStatus.RESERVED -> StatusReservedBg
    }
    // Selection is matched by id. If selectedTableId equals no table's id, no tile is highlighted.
    val isSelected = table.id == selectedTableId

    // The 92dp tile sits inside cells at least 96dp wide. A selected tile gets a thicker 4dp
    // maroon border in place of its 2dp status-coloured one. Taps call onSelect whatever the
    // table's status, so occupied and reserved tables can be chosen too.
    Box(
        modifier = Modifier
            .size(92.dp)
            .background(bg, RoundedCornerShape(16.dp))
            .border(
                width = if (isSelected) 4.dp else 2.dp,
                color = if (isSelected) PrimaryMaroon else dark,
                shape = RoundedCornerShape(16.dp)
            )
            .clickable { onSelect(table) },
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("${table.number}", fontWeight = FontWeight.ExtraBold, fontSize = 24.sp, color = dark)
            Spacer(modifier = Modifier.height(2.dp))

            val statusText = when (table.status) {
                TableStatus.AVAILABLE -> Localization.get("Available", currentLanguage)
                TableStatus.OCCUPIED -> Localization.get("Occupied", currentLanguage)
                TableStatus.RESERVED -> Localization.get("Reserved", currentLanguage)
            }

            Text(statusText, fontSize = 10.sp, color = dark)

            // The check mark adds 24dp of height (6dp spacer plus 18dp icon) inside the fixed 92dp
            // box, and the column stays centred.
            if (isSelected) {
                Spacer(modifier = Modifier.height(6.dp))
                Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = PrimaryMaroon)
            }
        }
    }
}
