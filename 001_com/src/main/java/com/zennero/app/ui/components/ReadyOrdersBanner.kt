/*
 * Shows a full-width banner for the order ids in `state.readyAlerts`, resolved against
 * `state.ordersList`, plus a detail dialog opened by tapping it. The dialog's visibility is local
 * remembered state, while the alert list belongs to the view model: the dialog's buttons call
 * `dismissReadyAlert` or `dismissReadyAlerts`, and once the list is empty the next composition
 * draws nothing and resets the dialog flag.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.dailyOrderNo
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

// Bright green used for the ready banner and the per-order dismiss button.
private val ReadyGreen = Color(0xFF16A34A)

/**
 * The order number shown for an order: its own orderNo, else the daily number from
 * `dailyOrderNo`, else the last '-' segment of its id.
 */
private fun readyNo(o: OrderRecord, state: PosUiState): String =
    o.orderNo.ifBlank { dailyOrderNo(o.id, state.ordersList.map { it.id }).ifBlank { o.id.substringAfterLast('-') } }

/**
 * Green banner listing the orders that are ready. A tap on the banner opens a detail dialog
 * with each ready order's items and a button to dismiss its alert.
 */
@Composable
fun ReadyOrdersBanner(state: PosUiState, viewModel: PosViewModel) {
    var showDetails by remember { mutableStateOf(false) }
    // With no alerts the flag is cleared before returning, so alerts that arrive later show only
    // the banner and don't reopen the dialog on their own.
    if (state.readyAlerts.isEmpty()) {
        showDetails = false
        return
    }
    // Ids with no matching order are left out of the summary, but the dialog walks `readyAlerts`
    // itself. With alerts [a, b] and only a in `ordersList`, the banner names one order while the
    // dialog shows two cards.
    val ready = state.readyAlerts.mapNotNull { id -> state.ordersList.firstOrNull { it.id == id } }
    // With two resolved orders numbered 12 and 13, the middle part reads "#12 X, #13 Y", where X
    // and Y are their `source` values.
    val summary = "\uD83D\uDD14 READY — take it: " +
        ready.joinToString(", ") { "#${readyNo(it, state)} ${it.source}" } + "   (tap to view)"
    Text(
        summary,
        modifier = Modifier
            .fillMaxWidth()
            .background(ReadyGreen)
            .clickable { showDetails = true }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center
    )
    if (showDetails) {
        AlertDialog(
            onDismissRequest = { showDetails = false },
            title = { Text("\uD83D\uDD14 Ready — take it to the table") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Cards follow the order of `readyAlerts`; `o` is looked up in the already
                    // resolved list, so it is null exactly for the dropped ids.
                    state.readyAlerts.forEach { id ->
                        val o = ready.firstOrNull { it.id == id }
                        Column(
                            modifier = Modifier.fillMaxWidth().background(Color(0xFFF0FDF4), RoundedCornerShape(10.dp)).padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // An unresolved id still gets a card with a generic title and its own
                            // Delivered button, so it can be cleared.
                            if (o == null) {
                                Text("Order", fontWeight = FontWeight.Bold)
                            } else {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The weight lets the number and source take the spare width,
                                    // which keeps the total pushed to the right edge.
                                    Text("#${readyNo(o, state)}  ${o.source}", color = Color(0xFF166534), fontSize = 16.sp,
                                        fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                                    Text(o.totalAmount, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                }
                                if (o.servedBy.isNotBlank()) {
                                    Text(o.servedBy, color = Color(0xFF6B7280), fontSize = 12.sp)
                                }
                                // Lines with zero or negative quantity are hidden. If none remain,
                                // including when `itemsList` is empty, the order's `itemsSummary`
                                // text is shown instead.
                                val lines = o.itemsList.filter { it.quantity > 0 }
                                if (lines.isEmpty()) {
                                    Text(o.itemsSummary, fontSize = 14.sp)
                                } else {
                                    lines.forEach { item ->
                                        Text("${item.quantity} × ${item.name}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                        if (item.notes.isNotBlank()) {
                                            Text("   " + item.notes, color = Color(0xFFB45309), fontSize = 12.sp)
                                        }
                                    }
                                }
                            }
                            // This clears only this card's id, and the dialog stays open for the
                            // rest. When the last id goes, the list empties and the early return
                            // closes the dialog.
                            Button(
                                onClick = { viewModel.dismissReadyAlert(id) },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(containerColor = ReadyGreen)
                            ) { Text("✓ Delivered") }
                        }
                    }
                }
            },
            confirmButton = {
                if (state.readyAlerts.size > 1) {
                    // Shown only with more than one alert, since a single card already has its own
                    // button. This button also closes the dialog directly rather than waiting for
                    // the list to empty.
                    TextButton(onClick = { viewModel.dismissReadyAlerts(); showDetails = false }) { Text("DISMISS ALL") }
                }
            },
            dismissButton = {
                TextButton(onClick = { showDetails = false }) { Text("CLOSE") }
            }
        )
    }
}
