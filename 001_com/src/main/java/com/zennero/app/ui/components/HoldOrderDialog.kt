package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.HeldOrder
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextSecondary
import java.util.Locale

/** The held orders (F8) with their table, time and total; Resume brings one back to the till. */
@Composable
fun HoldOrderDialog(
    heldOrders: List<HeldOrder>,
    onDismiss: () -> Unit,
    onResume: (HeldOrder) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close", color = PrimaryMaroon, fontWeight = FontWeight.Bold) } },
        title = { Text("Held orders (${heldOrders.size})", fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                Modifier.heightIn(max = 420.dp).touchVerticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (heldOrders.isEmpty()) Text("No held orders.", color = TextSecondary)
                heldOrders.forEach { h ->
                    Row(
                        Modifier.fillMaxWidth().background(BorderLight.copy(alpha = 0.35f), RoundedCornerShape(10.dp)).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(h.tableName.ifBlank { "Takeaway" }, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                            Text(
                                "${h.items.sumOf { it.quantity }} items · ${h.timestamp}",
                                fontSize = 12.sp, color = TextSecondary,
                            )
                        }
                        Text(String.format(Locale.ENGLISH, "%.3f", h.grandTotal), fontWeight = FontWeight.ExtraBold)
                        Button(
                            onClick = { onResume(h) },
                            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
                            modifier = Modifier.padding(start = 10.dp),
                        ) { Text("Resume", color = Color.White) }
                    }
                }
            }
        },
    )
}

/** A small rounded label in [color] on a light tint of it. */
@Composable
fun Chip(text: String, color: Color) {
    Box(Modifier.clip(CircleShape).background(color.copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 3.dp)) {
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
