package com.zennero.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.Customer
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosViewModel

/**
 * Picks the bill's customer by name or phone, or adds a new one; [onMoreDetails] opens the full
 * customer dialog.
 */
@Composable
fun QuickCustomerDialog(
    viewModel: PosViewModel,
    customers: List<Customer>,
    selectedCustomerId: String?,
    onMoreDetails: () -> Unit,
    onDismiss: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val q = query.trim()
    val shown = customers.filter {
        q.isEmpty() || it.name.contains(q, ignoreCase = true) || it.phone.filter(Char::isDigit).contains(q.filter(Char::isDigit).ifEmpty { q })
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Customer", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query, onValueChange = { query = it; error = null },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("Search name or phone") },
                )
                LazyColumn(Modifier.heightIn(max = 260.dp).fillMaxWidth()) {
                    items(shown, key = { it.id }) { c ->
                        Row(
                            Modifier.fillMaxWidth().clickable { viewModel.selectCustomer(c.id); onDismiss() }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(c, 34)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(c.name.ifBlank { "No name" }, fontWeight = if (c.id == selectedCustomerId) FontWeight.ExtraBold else FontWeight.SemiBold,
                                    color = if (c.id == selectedCustomerId) PrimaryMaroon else Color.Unspecified)
                                Text(c.phone, color = TextSecondary, fontSize = 12.sp)
                            }
                            if (c.balance > 0.0) Text("Due ${omr3(c.balance)}", color = Color(0xFFB91C1C), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                HorizontalDivider()
                Text("New customer (phone in the search field)", color = TextSecondary, fontSize = 12.sp)
                OutlinedTextField(
                    value = newName, onValueChange = { newName = it; error = null },
                    modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Name") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                )
                error?.let { Text(it, color = Color(0xFFB91C1C), fontSize = 12.sp) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    error = viewModel.addCustomer(newName, q)
                    if (error == null) onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
            ) { Text("Add") }
        },
        dismissButton = {
            Row {
                if (selectedCustomerId != null) {
                    TextButton(onClick = { viewModel.selectCustomer(null); onDismiss() }) { Text("Remove from bill") }
                }
                TextButton(onClick = onMoreDetails) { Text("More details") }
                TextButton(onClick = onDismiss) { Text("Close") }
            }
        },
    )
}
