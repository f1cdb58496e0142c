package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextSecondary

/**
 * Discount on the bill, as a flat amount or a percent of [subtotal]. [onApply] gets
 * (flat, percent) with the other one 0; "Remove" applies (0, 0).
 */
@Composable
fun DiscountDialog(subtotal: Double, onDismiss: () -> Unit, onApply: (Double, Double) -> Unit) {
    var percent by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    val value = text.replace(',', '.').toDoubleOrNull()
    val valid = value != null && value >= 0.0 && (!percent || value <= 100.0)
    val discount = when {
        !valid -> 0.0
        percent -> subtotal * value!! / 100.0
        else -> value!!.coerceAtMost(subtotal)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Discount", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Subtotal ${omr3(subtotal)}", color = TextSecondary)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = !percent, onClick = { percent = false }, label = { Text("Amount") })
                    FilterChip(selected = percent, onClick = { percent = true }, label = { Text("Percent %") })
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { t -> if (t.all { it.isDigit() || it == '.' || it == ',' }) text = t },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (percent) "Percent" else "Amount") },
                    singleLine = true,
                    isError = text.isNotEmpty() && !valid,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                if (percent) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf(5, 10, 15, 20, 25).forEach { p -> Action("$p%", Color(0xFFF1F5F9), Color(0xFF0F172A)) { text = "$p" } }
                    }
                }
                Text(
                    "Discount ${omr3(discount)}  ·  after discount ${omr3(subtotal - discount)}",
                    fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { if (percent) onApply(0.0, value!!) else onApply(value!!, 0.0) },
                enabled = valid,
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
            ) { Text("Apply") }
        },
        dismissButton = {
            Row {
                TextButton(onClick = { onApply(0.0, 0.0) }) { Text("Remove") }
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
    )
}
