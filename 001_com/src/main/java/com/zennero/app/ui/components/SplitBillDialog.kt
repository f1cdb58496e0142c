package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.theme.TextSecondary
import kotlin.math.floor

/**
 * How [grandTotal] divides between a number of guests: equal shares to the baisa (0.001),
 * the last guest paying what rounding leaves over.
 */
@Composable
fun SplitBillDialog(grandTotal: Double, onDismiss: () -> Unit) {
    var guests by remember { mutableStateOf(2) }
    val share = floor(grandTotal * 1000.0 / guests) / 1000.0
    val last = grandTotal - share * (guests - 1)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Split Bill", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Total ${omr3(grandTotal)}", color = TextSecondary)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = { if (guests > 2) guests-- }) { Text("−") }
                    Text("$guests guests", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    OutlinedButton(onClick = { if (guests < 50) guests++ }) { Text("+") }
                }
                Column(Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState())) {
                    (1..guests).forEach { g ->
                        Row(Modifier.fillMaxWidth()) {
                            Text("Guest $g", Modifier.weight(1f))
                            Text(omr3(if (g == guests) last else share), fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
