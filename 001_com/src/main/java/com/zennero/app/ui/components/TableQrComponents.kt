/*
 * Shows table QR codes and the queue of customer requests sent from them, as Compose UI for the
 * POS screen. TableQrDialog gets the table link from PosViewModel.tableQrUrl, turns it into a
 * boolean matrix with TableQr.matrix, and QrCodeImage paints that matrix cell by cell; the
 * dialog's print, download and copy buttons call back into the view model. TableRequestsOverlay
 * and TableRequestsDialog both render each TableRequest through the private TableRequestCard. The
 * card picks an icon, label and colour from the request type and sends every button press to a
 * PosViewModel action. The composables never change requests themselves; the data they show comes
 * from the caller or from viewModel.uiState.value.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.draw.clip
import com.zennero.app.data.DeliveryMan
import com.zennero.app.data.TableQr
import com.zennero.app.data.TableRequest
import com.zennero.app.model.RestaurantTable
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.PrimaryMaroonDark
import com.zennero.app.viewmodel.PosViewModel
import java.util.Locale
import kotlin.collections.sortedWith
import kotlin.comparisons.compareBy

// ═══════════════════════════════════════════════════════════════════════════════
//  QR code rendering + the per-table QR dialog. The picture is drawn locally
//  from the matrix that TableQr builds for the table link.
// ═══════════════════════════════════════════════════════════════════════════════

/** Draws a QR matrix (rows of dark booleans) onto a square canvas. */
@Composable
fun QrCodeImage(matrix: Array<BooleanArray>, modifier: Modifier = Modifier) {
    // Only dark cells are drawn, so the white background supplies every light cell, and
    // aspectRatio(1f) keeps the modules square; each row is read up to index n, so every row must
    // be at least as long as the matrix is tall.
    Canvas(modifier = modifier.aspectRatio(1f).background(Color.White)) {
        val n = matrix.size
        // An empty matrix draws nothing, and returning here also avoids dividing by zero when the
        // cell size is worked out.
        if (n == 0) return@Canvas
        // The cell size is fractional in general, for example 630 px / 25 modules = 25.2 px, which
        // is why each rectangle is drawn 0.6 px larger and spills slightly onto its right and
        // lower neighbours.
        val cell = size.minDimension / n
        for (y in 0 until n) {
            for (x in 0 until n) {
                // The matrix is row-major: the outer index y is the row and the inner index x is
                // the column.
                if (matrix[y][x]) {
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset(x * cell, y * cell),
                        size = Size(cell + 0.6f, cell + 0.6f) // +overlap avoids hairline gaps
                    )
                }
            }
        }
    }
}

/** The QR dialog for one table: shows the code and the link, with print, download and copy. */
@Composable
fun TableQrDialog(viewModel: PosViewModel, table: RestaurantTable, onDismiss: () -> Unit) {
    // The branch label falls back to "Main Store" when the table has a blank branchId, and to
    // "Branch" when the id matches none of the loaded branches.
    val s = viewModel.uiState.value
    val branchName = if (table.branchId.isNotBlank())
        s.branches.firstOrNull { it.id == table.branchId }?.name ?: "Branch" else "Main Store"
    // The link is rebuilt only when the table value changes, and the matrix only when the link
    // text changes, so recompositions do not re-encode the QR code.
    val url = remember(table) { viewModel.tableQrUrl(table) }
    val matrix = remember(url) { TableQr.matrix(url) }
    val clipboard = LocalClipboardManager.current

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("QR Code • Table ${table.number}", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.touchVerticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The branch line appears only when branches are loaded, so a store without
                // branches shows no branch label at all.
                if (s.branches.isNotEmpty()) {
                    Text("Branch: $branchName",
                        color = PrimaryMaroon, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                // The fixed 240 dp size with a thin border sets the code apart from the dialog's
                // white surface, which is the same colour as the canvas background.
                QrCodeImage(
                    matrix,
                    Modifier
                        .size(240.dp)
                        .border(1.dp, BorderLight)
                )
                Text(
                    "Customers scan this to order food, ask for the bill or call a waiter.",
                    color = Color.Gray, fontSize = 12.sp
                )
                // The link is cut to two lines here; "Copy link" always copies the whole string.
                Text(
                    url, color = Color(0xFF64748B), fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 2
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { viewModel.printTableQr(table) },
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroonDark)
            ) { Text("Print") }
        },
        dismissButton = {
            Row {
                // The download action takes a list of tables, and this dialog passes a list
                // holding only this one.
                TextButton(onClick = { viewModel.downloadTableQrCards(listOf(table)) }) {
                    Text("Download")
                }
                // The full link goes to the system clipboard first, and then a snackbar confirms
                // the copy.
                TextButton(onClick = {
                    clipboard.setText(AnnotatedString(url))
                    viewModel.showSnackBar("QR link copied.")
                }) { Text("Copy link") }
                // Close only calls onDismiss; the dialog does not hide itself, so the caller must
                // stop showing it.
                TextButton(onClick = onDismiss) { Text("Close") }
            }
        }
    )
}

// ═══════════════════════════════════════════════════════════════════════════════
//  Table requests — customer orders, bill requests and waiter calls sent from
//  a table QR.
// ═══════════════════════════════════════════════════════════════════════════════

/** Compact overlay listing waiting table requests; tapping the header collapses it. */
@Composable
fun TableRequestsOverlay(
    viewModel: PosViewModel,
    requests: List<TableRequest>,
    currency: String,
    modifier: Modifier = Modifier
) {
    // With no requests the overlay renders nothing. Because this return comes before remember, the
    // collapsed flag leaves composition too, and the overlay starts expanded again when requests
    // reappear.
    if (requests.isEmpty()) return
    var collapsed by remember { mutableStateOf(false) }
    // The amber border and elevation make the card stand out as a floating overlay; its width is
    // capped at 380 dp.
    Card(
        modifier = modifier
            .padding(12.dp)
            .widthIn(max = 380.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White, contentColor = Color(0xFF0F172A)),
        elevation = CardDefaults.cardElevation(defaultElevation = 10.dp),
        border = BorderStroke(2.dp, Color(0xFFF59E0B))
    ) {
        Column {
            // The whole header row toggles collapsed, and the count in it stays visible while the
            // list is hidden.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFEF3C7))
                    .clickable { collapsed = !collapsed }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Default.NotificationsActive, contentDescription = null,
                    modifier = Modifier.size(22.dp), tint = Color(0xFFB45309)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Table requests (${requests.size})",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF78350F), fontSize = 15.sp, fontWeight = FontWeight.Bold
                )
                Text(
                    if (collapsed) "Show" else "Hide",
                    color = Color(0xFF92400E), fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
            }
            if (!collapsed) {
                // The list is capped at 460 dp and scrolls, so a long queue cannot push the card
                // off the screen.
                Column(
                    modifier = Modifier
                        .heightIn(max = 460.dp)
                        .touchVerticalScroll(rememberScrollState())
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The overlay lists requests in the order they are given, unlike the dialog
                    // below, which sorts them.
                    requests.forEach { TableRequestCard(viewModel, it, currency) }
                }
            }
        }
    }
}

/** Standalone dialog listing all waiting table requests. */
@Composable
fun TableRequestsDialog(
    viewModel: PosViewModel,
    requests: List<TableRequest>,
    currency: String,
    onDismiss: () -> Unit
) {
    // Unlike the overlay, this dialog still opens when the list is empty and explains where
    // requests come from.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                "Table Requests (${requests.size})",
                color = Color(0xFF0F172A), fontWeight = FontWeight.ExtraBold
            )
        },
        text = {
            if (requests.isEmpty()) {
                Text(
                    "Nothing waiting. When a customer scans a table's QR code, " +
                        "orders, bell calls and bill requests appear here.",
                    color = Color(0xFF475569), fontSize = 14.sp
                )
            } else {
                // Any type other than "order" or "bill" ranks 2. For example, a call, an order at
                // 200, a bill and an order at 100 are shown as order@100, order@200, bill, call.
                Column(
                    modifier = Modifier
                        .widthIn(min = 320.dp, max = 560.dp)
                        .heightIn(max = 520.dp)
                        .touchVerticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Orders first, then bills, then waiter calls; oldest first within each.
                    requests
                        .sortedWith(
                            compareBy(
                                { if (it.type == "order") 0 else if (it.type == "bill") 1 else 2 },
                                { it.createdAt }
                            )
                        )
                        .forEach { TableRequestCard(viewModel, it, currency) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        containerColor = Color.White
    )
}

/**
 * Only the type strings "order" and "bill" are recognised; every other type, including an unknown
 * one, is shown as a waiter call with the call actions.
 */
@Composable
private fun TableRequestCard(viewModel: PosViewModel, request: TableRequest, currency: String) {
    // The triple is destructured into the icon, label and accent colour that the header and icon
    // tile use below.
    val (icon, label, color) = when (request.type) {
        "order" -> Triple(
            Icons.Default.RestaurantMenu, "New order", Color(0xFF15803D))
        "bill" -> Triple(
            Icons.AutoMirrored.Filled.ReceiptLong, "Wants the bill", Color(0xFF1D4ED8))
        else -> Triple(
            Icons.Default.NotificationsActive, "Calling a waiter", Color(0xFFB45309))
    }
    // The age is whole minutes, rounded down: a request made 150,000 ms ago gives 2. A createdAt
    // of zero or less gives 0, and a timestamp ahead of the device clock is clamped to 0 rather
    // than going negative.
    val ageMin = if (request.createdAt > 0)
        ((System.currentTimeMillis() - request.createdAt) / 60_000).coerceAtLeast(0)
    else 0L

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, BorderLight, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Header: table + age
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon tile uses the accent colour at 12% alpha as its background, with the icon
            // itself drawn in the full colour.
            Box(
                Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(color.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = color)
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    request.tableName, color = Color(0xFF0F172A),
                    fontSize = 20.sp, fontWeight = FontWeight.ExtraBold
                )
                // An age under one minute, including a missing timestamp, reads "just now".
                Text(
                    label + " • " + if (ageMin < 1) "just now" else "$ageMin min ago",
                    color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
            }
        }

        // Items
        if (request.items.isNotEmpty()) {
            // The 42 dp indent is the 32 dp icon tile plus the 10 dp spacer, so the item lines up
            // under the table name. The total line appears only when there are items.
            Column(Modifier.padding(start = 42.dp), verticalArrangement = Arrangement.Top) { request.items.forEach { item ->
                Text(
                    "${item.quantity} × ${item.name}",
                    color = Color(0xFF0F172A), fontSize = 14.sp, fontWeight = FontWeight.Medium
                )
            }
                // Locale.ENGLISH fixes the decimal separator to a dot on every device, and the
                // total always shows three decimals: 4.5 becomes "4.500".
                Text(
                    "Total: $currency ${String.format(Locale.ENGLISH, "%.3f", request.total)}",
                    color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
            }}
        // Customer details are shown only for offer requests, and each field appears only when it
        // is not blank.
        if (request.isOffer) {
            Column(Modifier.padding(start = 42.dp), verticalArrangement = Arrangement.Top) { if (request.customerName.isNotBlank())
                Text("Customer: ${request.customerName}", color = Color(0xFF0F172A),
                    fontSize = 13.sp, fontWeight = FontWeight.Bold)
            if (request.customerPhone.isNotBlank())
                Text("Phone: ${request.customerPhone}", color = Color(0xFF0F172A), fontSize = 13.sp)
            if (request.customerLocation.isNotBlank())
                Text("Location: ${request.customerLocation}", color = Color(0xFF1D4ED8), fontSize = 12.sp)
            }}
        // The note follows the same 42 dp indent as the items and customer block.
        if (request.note.isNotBlank()) {
            Text(
                "Note: ${request.note}",
                color = Color(0xFF475569), fontSize = 12.sp,
                modifier = Modifier.padding(start = 42.dp)
            )
        }

        // Actions
        FlowRow(modifier = Modifier.fillMaxWidth().padding(start = 42.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Order requests get accept, optional share and reject actions; bill and call requests
            // get open and dismiss actions instead.
            if (request.type == "order") {
                Button(
                    onClick = { viewModel.acceptTableOrder(request) },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF15803D))
                ) { Text("✓ Add to bill", fontWeight = FontWeight.Bold) }
                // Offer orders can also be shared to a delivery man of this branch.
                if (request.isOffer && request.linkType != "P") {
                    // Delivery men are filtered by the branchId in the current UI state, not by
                    // the request. When none match, a single button passes a null delivery man to
                    // the share action.
                    val branchId = viewModel.uiState.value.branchId
                    val men = viewModel.uiState.value.deliveryMen.filter { it.branchId == branchId }
                    (men.ifEmpty { listOf<DeliveryMan?>(null) }).forEach { man ->
                        Button(
                            onClick = { viewModel.shareOfferOrderToDelivery(request, man) },
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A))
                        ) {
                            // The null case gets a generic label, while each listed delivery man
                            // gets a button with his name.
                            Text(
                                if (man == null) "🛵 Share to delivery"
                                else "🛵 Share to ${man.name}",
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                // Reject is outlined so it looks secondary next to the filled accept and share
                // buttons.
                OutlinedButton(
                    onClick = { viewModel.rejectTableOrder(request) },
                    shape = RoundedCornerShape(8.dp)
                ) { Text("Reject") }
            } else {
                // Bill and waiter-call requests both call openTableFromRequest; only the button
                // text differs between them.
                Button(
                    onClick = { viewModel.openTableFromRequest(request) },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroonDark)
                ) {
                    Text(
                        if (request.type == "bill") "💵 Take settlement"
                        else "Open table",
                        fontWeight = FontWeight.Bold
                    )
                }
                // Dismiss is the outlined secondary action for bill and waiter-call requests, the
                // counterpart of Reject for orders.
                OutlinedButton(
                    onClick = { viewModel.dismissTableRequest(request) },
                    shape = RoundedCornerShape(8.dp)
                ) { Text("Dismiss") }
            }
        }
    }
}
