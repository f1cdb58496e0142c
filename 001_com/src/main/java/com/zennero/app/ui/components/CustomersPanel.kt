package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.BulkImport
import com.zennero.app.data.Customer
import com.zennero.app.data.CustomerEntry
import com.zennero.app.data.CustomerImport
import com.zennero.app.data.SalesReportCalculator
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.PaymentMode
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The customer list (search, add, CSV import) and one customer's page: their bills, credit
 * ledger and payments, edit and delete. With [singleMode] only the page of [selectedId] shows.
 */
@Composable
fun CustomersPanel(
    viewModel: PosViewModel,
    customers: List<Customer>,
    orders: List<OrderRecord>,
    selectedId: String?,
    singleMode: Boolean,
    onSelect: (Customer) -> Unit,
    onDismiss: () -> Unit,
) {
    var openId by remember(selectedId, singleMode) { mutableStateOf(if (singleMode) selectedId else null) }
    val open = customers.firstOrNull { it.id == openId }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (open != null && !singleMode) {
                IconButton(onClick = { openId = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            }
            Text("Customers", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Close") }
        }
        if (open != null) {
            CustomerPage(viewModel, open, customerOrders(open, orders), onSelect, onDeleted = { if (singleMode) onDismiss() else openId = null })
        } else {
            CustomerList(viewModel, customers, selectedId) { openId = it.id }
        }
    }
}

/** The customer's bills, newest first: matched on phone, or on name for a customer without one. */
private fun customerOrders(c: Customer, orders: List<OrderRecord>): List<OrderRecord> =
    orders.filter { if (c.phone.isNotBlank()) it.customerPhone == c.phone else it.customerName == c.name && c.name.isNotBlank() }
        .sortedByDescending { it.createdAt }

@Composable
private fun CustomerList(viewModel: PosViewModel, customers: List<Customer>, selectedId: String?, onOpen: (Customer) -> Unit) {
    var query by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(name, { name = it; error = "" }, Modifier.weight(1f), label = { Text("Name") }, singleLine = true)
        OutlinedTextField(
            phone, { phone = it; error = "" }, Modifier.weight(1f), label = { Text("Phone") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        Button(
            onClick = {
                error = viewModel.addCustomer(name, phone).orEmpty()
                if (error.isEmpty()) { name = ""; phone = "" }
            },
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
        ) { Text("Add") }
    }
    if (error.isNotEmpty()) Text(error, color = Color(0xFFB91C1C), fontSize = 12.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(query, { query = it }, Modifier.weight(1f), label = { Text("Search") }, singleLine = true)
        Action("Import CSV", Color(0xFFE0F2FE), Color(0xFF0369A1)) {
            BulkImport.pickCsvAsync { f -> if (f != null) viewModel.importCustomers(f) }
        }
        Action("CSV template", Color(0xFFF1F5F9), Color(0xFF0F172A)) {
            viewModel.showSnackBar("Template saved: ${CustomerImport.writeTemplate().absolutePath}")
        }
    }
    val q = query.trim()
    val shown = customers.filter { q.isEmpty() || it.name.contains(q, true) || it.phone.contains(q) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(shown, key = { it.id }) { c ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .border(1.dp, if (c.id == selectedId) PrimaryMaroon else BorderLight, RoundedCornerShape(12.dp))
                    .clickable { onOpen(c) }.padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(c, 40)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(c.name.ifBlank { "No name" }, fontWeight = FontWeight.Bold)
                    Text(c.phone, color = TextSecondary, fontSize = 12.sp)
                }
                if (c.balance > 0.0) Text("Due ${omr3(c.balance)}", color = Color(0xFFB91C1C), fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun CustomerPage(
    viewModel: PosViewModel,
    c: Customer,
    orders: List<OrderRecord>,
    onSelect: (Customer) -> Unit,
    onDeleted: () -> Unit,
) {
    val editing = remember(c.id) { mutableStateOf(false) }
    val confirmDelete = remember(c.id) { mutableStateOf(false) }
    val nameState = remember(c.id) { mutableStateOf(c.name) }
    val phoneState = remember(c.id) { mutableStateOf(c.phone) }
    val errState = remember(c.id) { mutableStateOf("") }
    val spent = orders.filter { it.isPaid }.sumOf { SalesReportCalculator.amountOf(it) }
    val row = CustomerRowContent(c, editing, confirmDelete)
    val stats = CustomerStatsItem(orders, c, spent)
    val use = CustomerUseButtonItem(onSelect, c, viewModel)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { row(this) }
        if (editing.value) item { CustomerDetailContent(nameState, phoneState, errState, viewModel, c, editing) }
        item { stats(this) }
        item { use(this) }
        item { LedgerPayment(viewModel, c) }
        items(c.entries.asReversed(), key = { it.id }) { e -> LedgerRow(e) }
        if (orders.isNotEmpty()) item { Text("Bills", fontWeight = FontWeight.ExtraBold) }
        items(orders, key = { "o" + it.id }) { o ->
            Row(Modifier.fillMaxWidth()) {
                Text("${dateOf(o.createdAt)}  ${o.itemsSummary}", Modifier.weight(1f), fontSize = 12.sp, maxLines = 1)
                Text("${o.paymentMode}  ${o.totalAmount}", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
    if (confirmDelete.value) DeleteCustomerDialog(c, confirmDelete) { viewModel.deleteCustomer(c.id); onDeleted() }
}

/** The balance and the form taking a payment towards it. */
@Composable
private fun LedgerPayment(viewModel: PosViewModel, c: Customer) {
    var amount by remember(c.id) { mutableStateOf("") }
    var error by remember(c.id) { mutableStateOf("") }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFFEF2F2)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row {
            Text("Credit balance", Modifier.weight(1f), color = Color(0xFF0F172A), fontWeight = FontWeight.Bold)
            Text(omr3(c.balance), color = if (c.balance > 0) Color(0xFFB91C1C) else Color(0xFF15803D), fontWeight = FontWeight.ExtraBold)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                amount, { t -> if (t.all { it.isDigit() || it == '.' }) { amount = t; error = "" } },
                Modifier.weight(1f), label = { Text("Payment received") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                // The box stays light in dark mode, so the typed amount and the label keep a dark colour.
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color(0xFF0F172A), unfocusedTextColor = Color(0xFF0F172A), unfocusedLabelColor = Color(0xFF0F172A)),
            )
            listOf(PaymentMode.CASH, PaymentMode.CARD).forEach { mode ->
                Action(mode.label, Color(0xFF15803D), Color.White) {
                    error = viewModel.receiveCustomerPayment(c.id, amount.toDoubleOrNull() ?: 0.0, mode).orEmpty()
                    if (error.isEmpty()) amount = ""
                }
            }
        }
        if (error.isNotEmpty()) Text(error, color = Color(0xFFB91C1C), fontSize = 12.sp)
    }
}

@Composable
private fun LedgerRow(e: CustomerEntry) {
    val due = e.kind == CustomerEntry.KIND_DUE
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(if (due) "Credit bill" else "Payment (${e.method})", fontWeight = FontWeight.SemiBold)
            Text(listOf(dateOf(e.at), e.note, e.by).filter { it.isNotBlank() }.joinToString(" · "), color = TextSecondary, fontSize = 11.sp)
        }
        Text((if (due) "+ " else "− ") + omr3(e.amount), color = if (due) Color(0xFFB91C1C) else Color(0xFF15803D), fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun DeleteCustomerDialog(c: Customer, confirm: MutableState<Boolean>, onDelete: () -> Unit) {
    AlertDialog(
        onDismissRequest = { confirm.value = false },
        title = { Text("Delete ${c.name.ifBlank { c.phone }}?") },
        text = { Text(if (c.balance > 0) "They still owe ${omr3(c.balance)}. Their ledger goes too." else "Their ledger goes too.") },
        confirmButton = {
            Button(onClick = { confirm.value = false; onDelete() }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB91C1C))) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = { confirm.value = false }) { Text("Cancel") } },
    )
}

private fun dateOf(at: Long): String = if (at <= 0L) "" else SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH).format(Date(at))
