package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zennero.app.model.Localization
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.components.Text
import com.zennero.app.viewmodel.PosViewModel

/**
 * Return / Cancel bill: an open order is cancelled whole; a paid bill gives back the units chosen
 * per item (all of them at first), with an optional note.
 */
@Composable
internal fun ReturnCancelDialog(order: OrderRecord, viewModel: PosViewModel, lang: String, onDismiss: () -> Unit) {
    fun L(s: String) = Localization.get(s, lang)
    val lines = remember(order) { viewModel.returnableLines(order) }
    val counts = remember(order) { mutableStateListOf(*lines.map { it.quantity }.toTypedArray()) }
    var note by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(L("Return / Cancel bill")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.width(420.dp)) {
                Text("${order.orderNo.ifBlank { order.id }}  •  ${order.source}  •  ${order.totalAmount}", fontWeight = FontWeight.Bold)
                lines.forEachIndexed { i, r ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(r.name, Modifier.weight(1f))
                        if (order.isPaid) TextButton(onClick = { if (counts[i] > 0) counts[i]-- }) { Text("−") }
                        Text("${counts[i]} / ${r.quantity}", fontWeight = FontWeight.Bold)
                        if (order.isPaid) TextButton(onClick = { if (counts[i] < r.quantity) counts[i]++ }) { Text("+") }
                    }
                }
                OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text(L("Note")) }, singleLine = true)
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (order.isPaid) viewModel.returnBill(order.id, lines.mapIndexed { i, r -> r.copy(quantity = counts[i]) }, note)
                    else viewModel.cancelOrder(order.id, note)
                    onDismiss()
                },
                enabled = counts.any { it > 0 },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB91C1C)),
            ) { Text(L("Return / Cancel bill")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L("Close")) } },
    )
}
