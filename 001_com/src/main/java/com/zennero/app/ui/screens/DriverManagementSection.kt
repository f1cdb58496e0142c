package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.DeliveryJob
import com.zennero.app.data.DeliveryMan
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.touchVerticalScroll
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextPrimary
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Settings › Driver Management: this branch's delivery drivers with their jobs (on the way,
 * delivered, fees to pay); a tile opens the driver's jobs.
 */
@Composable
fun DriverManagementSection(viewModel: PosViewModel) {
    val s = viewModel.uiState.collectAsState().value
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val fee = remember { mutableStateOf("") }
    val open = remember { mutableStateOf<String?>(null) }
    SectionTitle("Driver Management")
    Text("Offer orders go to a driver on WhatsApp with his own link; mark them delivered here.", fontSize = 13.sp, color = TextSecondary)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(name.value, { name.value = it }, Modifier.weight(1f), label = { Text("Name") }, singleLine = true)
        OutlinedTextField(phone.value, { phone.value = it.filter { c -> c.isDigit() || c == '+' || c == ' ' } }, Modifier.weight(1f), label = { Text("Phone") }, singleLine = true)
        OutlinedTextField(fee.value, { fee.value = it.filter { c -> c.isDigit() || c == '.' } }, Modifier.width(120.dp), label = { Text("Fee per trip") }, singleLine = true)
        Button(
            onClick = {
                if (name.value.isBlank() || phone.value.isBlank()) {
                    viewModel.showSnackBar("Enter the driver's name and phone")
                } else {
                    viewModel.addDeliveryMan(name.value, phone.value, fee.value.toDoubleOrNull() ?: 0.0)
                    name.value = ""; phone.value = ""; fee.value = ""
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
        ) { Text("Add") }
    }
    val men = s.deliveryMen.filter { it.branchId == s.branchId }
    if (men.isEmpty()) Text("No drivers yet.", fontSize = 13.sp, color = TextSecondary)
    men.forEach { man -> DriverTile(man, s.deliveryJobs.filter { it.manId == man.id }, s.currencySymbol) { open.value = man.id } }
    men.firstOrNull { it.id == open.value }?.let { man ->
        DriverDetailDialog(man, s.deliveryJobs.filter { it.manId == man.id }, s.currencySymbol, viewModel) { open.value = null }
    }
}

/** What the store owes [man]: his fee for each delivered job not paid yet. */
private fun toPay(man: DeliveryMan, jobs: List<DeliveryJob>) = man.fee * jobs.count { it.delivered && !it.paid }

@Composable
private fun DriverTile(man: DeliveryMan, jobs: List<DeliveryJob>, cur: String, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .border(1.dp, BorderLight, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(man.name, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
        Text(man.phone + if (man.fee > 0) " · fee ${money(cur, man.fee)}" else "", fontSize = 13.sp, color = TextSecondary)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            DriverTileChips(jobs.count { !it.delivered }, jobs.count { it.delivered }, toPay(man, jobs), cur)
        }
    }
}

@Composable
private fun DriverDetailDialog(man: DeliveryMan, jobs: List<DeliveryJob>, cur: String, viewModel: PosViewModel, onDismiss: () -> Unit) {
    val fmt = remember { SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH) }
    val due = toPay(man, jobs)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(man.name) },
        text = {
            Column(Modifier.heightIn(max = 460.dp).touchVerticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (jobs.isEmpty()) Text("No jobs yet.", color = TextSecondary)
                jobs.sortedByDescending { it.createdAt }.forEach { job ->
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).border(1.dp, BorderLight, RoundedCornerShape(10.dp)).padding(10.dp),
                    ) {
                        Text("${job.customerName.ifBlank { "Customer" }} · ${money(cur, job.amount)}", fontWeight = FontWeight.Bold, color = TextPrimary)
                        Text(listOf(job.customerPhone, job.location).filter { it.isNotBlank() }.joinToString(" · "), fontSize = 12.sp, color = TextSecondary, maxLines = 2)
                        Text(fmt.format(Date(job.createdAt)), fontSize = 12.sp, color = TextSecondary)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            DriverDetailDialogChips(job, viewModel)
                        }
                    }
                }
            }
        },
        confirmButton = {
            Row {
                if (due > 0) TextButton(onClick = { viewModel.payDeliveryMan(man.id) }) { Text("Paid ${money(cur, due)}") }
                TextButton(onClick = onDismiss) { Text("Close") }
            }
        },
        dismissButton = {
            TextButton(onClick = { viewModel.deleteDeliveryMan(man.id); onDismiss() }) { Text("Remove driver", color = Color(0xFFB91C1C)) }
        },
    )
}
