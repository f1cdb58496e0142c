package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.viewmodel.PosViewModel

/** What Delete Data can remove, as the cloud and [PosViewModel.wipeData] name it. */
private val wipeParts = listOf("orders" to "Orders and table states", "purchases" to "Stock purchases", "notices" to "Notices")

/** Delete Data: removes the chosen data here, in the cloud and on every terminal of the store. */
@Composable
internal fun ColumnScope.DeleteDataSection(viewModel: PosViewModel) {
    val chosen = remember { mutableStateOf(setOf<String>()) }
    val confirm = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    SectionTitle("Delete Data")
    Text("Deleted data goes on every terminal of the store and cannot be brought back.", fontSize = 12.sp, color = Color.Gray)
    wipeParts.forEach { (key, label) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(key in chosen.value, onCheckedChange = { on -> chosen.value = if (on) chosen.value + key else chosen.value - key })
            Text(label)
        }
    }
    Button(
        onClick = { confirm.value = true },
        enabled = chosen.value.isNotEmpty() && !busy.value,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828)),
    ) { Text("Delete") }
    message.value?.let { Text(it, fontSize = 12.sp) }
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            title = { Text("Delete data?") },
            text = { Text(wipeParts.filter { it.first in chosen.value }.joinToString { it.second }) },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = false
                    busy.value = true
                    viewModel.wipeData(chosen.value) { error ->
                        busy.value = false
                        message.value = error ?: "Deleted."
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirm.value = false }) { Text("Cancel") } },
        )
    }
}
