package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zennero.app.data.OnlineOrder
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosViewModel
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The online orders (menu link and offers), newest first: by kind and courier state, their
 * totals, and the customers they came from.
 */
@Composable
fun OnlineOrdersDialog(viewModel: PosViewModel, onDismiss: () -> Unit) {
    val allState = viewModel.onlineOrders.collectAsState()
    val cur = viewModel.uiState.collectAsState().value.currencySymbol
    val queryState = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf<OnlineOrder?>(null) }
    val view = remember { mutableStateOf(OnlineView.ALL) }
    val fmt = remember { SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH) }
    val all = allState.value
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.widthIn(max = 760.dp).fillMaxWidth(0.95f).fillMaxHeight(0.92f)
                .clip(RoundedCornerShape(18.dp)).background(Color(0xFFF8FAFC)),
        ) {
            FlowRow(
                Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                OnlineView.entries.forEach { v ->
                    val on = v == view.value
                    Text(
                        v.name.lowercase().replaceFirstChar { it.uppercase() } + countOf(v, all)?.let { " ($it)" }.orEmpty(),
                        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(if (on) PrimaryMaroon else Color.White)
                            .border(1.dp, if (on) PrimaryMaroon else BorderLight, RoundedCornerShape(10.dp))
                            .clickable { view.value = v }.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = if (on) Color.White else Color(0xFF0F172A), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            when (view.value) {
                OnlineView.TOTAL -> OnlineSummary("Totals", onDismiss) { OnlineTotals(all, cur) }
                OnlineView.CUSTOMERS -> OnlineSummary("Customers", onDismiss) {
                    customersOf(all).forEach { row -> OnlineCustomerCard(row, cur, viewModel) }
                }
                else -> {
                    val q = queryState.value.trim()
                    val shown = all.filter { inView(view.value, it) }.filter { o ->
                        q.isEmpty() || o.name.contains(q, true) || o.phone.contains(q) || o.location.contains(q, true) ||
                            o.items.any { it.name.contains(q, true) }
                    }
                    OnlineOrdersContent(cur, fmt, onDismiss, allState, queryState, shown, viewModel, LocalUriHandler.current, LocalClipboardManager.current, deleting)
                }
            }
        }
    }
    deleting.value?.let { o ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Delete this online order?") },
            text = { Text(o.name.ifBlank { "Customer" } + " · " + fmt.format(java.util.Date(o.createdAt))) },
            confirmButton = { TextButton(onClick = { viewModel.deleteOnlineOrder(o.id); deleting.value = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel") } },
        )
    }
}

private fun inView(v: OnlineView, o: OnlineOrder): Boolean = when (v) {
    OnlineView.DELIVERY -> o.isDelivery
    OnlineView.PICKUP -> !o.isDelivery
    OnlineView.OUT -> o.isWithCourier
    OnlineView.DONE -> o.isDelivered
    else -> true
}

private fun countOf(v: OnlineView, all: List<OnlineOrder>): Int? = when (v) {
    OnlineView.TOTAL -> null
    OnlineView.CUSTOMERS -> customersOf(all).size
    else -> all.count { inView(v, it) }
}

/** One row per customer (by phone, else by name), with their orders newest first. */
private fun customersOf(all: List<OnlineOrder>): List<OnlineCustomerRow> =
    all.groupBy { it.phone.filter(Char::isDigit).ifEmpty { it.name.trim().lowercase() } }.values.map { orders ->
        val last = orders.first()
        OnlineCustomerRow(last.name, last.phone, orders.firstOrNull { it.location.isNotBlank() }?.location.orEmpty(), orders)
    }

@Composable
private fun OnlineSummary(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF0F172A), modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text("Close") }
        }
        Column(Modifier.touchVerticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

@Composable
private fun OnlineTotals(all: List<OnlineOrder>, cur: String) {
    fun line(label: String, list: List<OnlineOrder>) =
        "$label: ${list.size} · $cur ${String.format(Locale.ENGLISH, "%.3f", list.sumOf { it.total })}"
    listOf(
        line("All orders", all),
        line("Delivery", all.filter { it.isDelivery }),
        line("Pickup", all.filter { !it.isDelivery }),
        line("With a courier", all.filter { it.isWithCourier }),
        line("Delivered", all.filter { it.isDelivered }),
    ).forEach { Text(it, fontSize = 15.sp, color = Color(0xFF0F172A), fontWeight = FontWeight.SemiBold) }
}

@Composable
private fun OnlineCustomerCard(row: OnlineCustomerRow, cur: String, viewModel: PosViewModel) {
    val clipboard = LocalClipboardManager.current
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White)
            .border(1.dp, BorderLight, RoundedCornerShape(14.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(row.name.ifBlank { "Customer" }, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF0F172A))
        if (row.phone.isNotBlank()) Text("📞  ${row.phone}", fontSize = 14.sp, color = Color(0xFF0F172A))
        if (row.address.isNotBlank()) Text("🏠  ${row.address}", fontSize = 13.sp, color = TextSecondary, maxLines = 2)
        Text(
            "${row.orders.size} order(s) · $cur ${String.format(Locale.ENGLISH, "%.3f", row.orders.sumOf { it.total })}",
            fontSize = 13.sp, color = PrimaryMaroon, fontWeight = FontWeight.Bold,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { OnlineCustomerActions(row, clipboard, viewModel)(this) }
    }
}
