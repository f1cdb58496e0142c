/*
 * Builds one scrollable list from three independent sources: parked bills first, then occupied
 * tables, then kitchen orders, always in that order. The dialog keeps no state of its own. Every
 * tap is passed straight to the caller's callbacks, so the caller decides what opening or
 * discarding does and when the dialog goes away. The combined count drives both the title and the
 * empty-state message. Parked bills show a total formatted here, while orders show a total string
 * they already carry.
 */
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.ParkedBill
import com.zennero.app.model.RestaurantTable
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon
import java.util.Locale

/**
 * "Pending bills" dialog. Lists parked bills, tables and orders sent to the kitchen;
 * every row has an Open button, and parked bills can also be discarded.
 */
@Composable
fun PendingBillsDialog(
    parked: List<ParkedBill>,
    tables: List<RestaurantTable>,
    onOpenParked: (ParkedBill) -> Unit,
    onDiscardParked: (ParkedBill) -> Unit,
    onOpenTable: (RestaurantTable) -> Unit,
    onDismiss: () -> Unit,
    orders: List<OrderRecord> = emptyList(),
    onOpenOrder: (OrderRecord) -> Unit = {}
) {
    // Sum of all three lists. For example, 2 parked, 1 table and 0 orders gives "Pending bills
    // (3)" in the title.
    val total = parked.size + tables.size + orders.size
    // Both an outside tap and Close only call onDismiss. The dialog stays on screen until the
    // caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onDismiss() }) { Text("Close", color = PrimaryMaroon, fontWeight = FontWeight.Bold) } },
        title = { Text("Pending bills ($total)", fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp).touchVerticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The bill number is the 1-based position in the parked list, not an identifier.
                // Discarding an earlier bill renumbers the bills that follow it.
                parked.forEachIndexed { index, p ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .border(1.dp, BorderLight, RoundedCornerShape(10.dp)).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // The nested if/else adds the car suffix only for car deliveries, and
                            // the mobile number only when it is non-blank. For example, carNumber
                            // "12" with a blank mobile gives "Bill 1 · Car 12".
                            Text("Bill ${index + 1}" + if (p.isCarDelivery) " · Car ${p.carNumber}" + if (p.carMobile.isNotBlank()) " · ${p.carMobile}" else "" else "", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            // Items whose quantity is zero or below are left out. If every item is
                            // filtered out, the line is empty.
                            Text(
                                p.items.filter { it.quantity > 0 }.joinToString(", ") { "${it.menuItem.name} x${it.quantity}" },
                                color = Color.Gray, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 2
                            )
                            // Only parked bills go through formatMoney here. Order rows display
                            // their totalAmount string unchanged.
                            Text(formatMoney(p.total), color = PrimaryMaroon, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(8.dp))
                        // Calls onDiscardParked immediately, with no confirmation step inside this
                        // dialog. The padding comes after clickable, so the 8dp margin is also
                        // part of the tap area.
                        Text(
                            "✕", color = Color(0xFFB91C1C), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.clickable { onDiscardParked(p) }.padding(8.dp)
                        )
                        OpenButton { onOpenParked(p) }
                    }
                }
                tables.forEach { t ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .border(1.dp, BorderLight, RoundedCornerShape(10.dp)).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Table ${t.name}", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            // occupiedDurationMinutes is shown as-is, followed by "Mins".
                            Text("${t.occupiedDurationMinutes} Mins", color = Color.Gray, fontSize = 12.sp)
                        }
                        OpenButton { onOpenTable(t) }
                    }
                }
                orders.forEach { ord ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .border(1.dp, BorderLight, RoundedCornerShape(10.dp)).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // The server line appears only when servedBy is non-blank and is
                            // limited to one line. Rows without it are therefore shorter.
                            if (ord.servedBy.isNotBlank()) Text("👤 ${ord.servedBy}", color = PrimaryMaroon, fontSize = 13.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            Text(ord.source, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text("Sent to kitchen", color = Color.Gray, fontSize = 11.sp)
                            Text(ord.itemsSummary, color = Color.Gray, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
                            // totalAmount is already text and is not reformatted, so it may not
                            // match the "OMR 0.000" style of parked bills.
                            Text(ord.totalAmount, color = PrimaryMaroon, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                        OpenButton { onOpenOrder(ord) }
                    }
                }
                // Appears only when all three lists are empty. Otherwise the count in the title
                // already reflects the rows.
                if (total == 0) Text("No pending bills.", color = Color.Gray)
            }
        }
    )
}

@Composable
private fun OpenButton(onClick: () -> Unit) {
    // Clipping before background keeps the fill rounded. Placing clickable before padding makes
    // the whole pill tappable, not just the label.
    Box(
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(PrimaryMaroon)
            .clickable { onClick() }.padding(horizontal = 14.dp, vertical = 8.dp)
    ) { Text("Open", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Locale.ENGLISH keeps a dot separator and Latin digits whatever the device locale is. Three
 * decimals are always printed, so 2.5 becomes "OMR 2.500".
 */
private fun formatMoney(v: Double) = "OMR " + String.format(Locale.ENGLISH, "%.3f", v)
