/*
 * Builds the online-orders panel: a header with the total order count and a Close button, a search
 * field, and a scrollable list with one card for each order in shown. The search field only writes
 * to queryState; it does no filtering itself, so the caller must work out shown from that query.
 * all is used only for the count and to choose the empty-list message. Each card shows the order's
 * fields and then OnlineOrderActions, which gets the shared deleting holder from the caller.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.OnlineOrder
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun OnlineOrdersContent(
    cur: String,
    fmt: SimpleDateFormat,
    onDismiss: () -> Unit,
    allState: State<List<OnlineOrder>>,
    queryState: MutableState<String>,
    shown: List<OnlineOrder>,
    viewModel: PosViewModel,
    uri: UriHandler,
    clipboard: ClipboardManager,
    deleting: MutableState<OnlineOrder?>
) {
    // Reading through the delegate makes this composable redraw whenever allState changes.
    val all by allState
    // Assigning to query writes straight into the caller's MutableState, so the caller sees every
    // keystroke.
    var query by queryState

    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Online Orders (${all.size})",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color(0xFF0F172A)
                )
                Text(
                    "From the menu link and offers. Phone and location are saved here.",
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }
            // onDismiss is the only way this panel closes itself.
            TextButton(onClick = onDismiss) { Text("Close") }
        }

        // Every change replaces the whole query string. Which orders appear depends on how the
        // caller turns that string into shown.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search name, phone, item…") },
            leadingIcon = {
                Icon(Icons.Default.Search, null, tint = Color.Gray)
            },
            singleLine = true,
            // The dialog stays light in dark mode, so the typed text and the placeholder keep a dark colour.
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color(0xFF0F172A), unfocusedTextColor = Color(0xFF0F172A),
                focusedPlaceholderColor = Color(0xFF0F172A), unfocusedPlaceholderColor = Color(0xFF0F172A),
            )
        )

        // weight(1f, fill = false) lets the list take only the height it needs, but it never
        // pushes the header and search field out of view. When the list is long it scrolls
        // instead.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .touchVerticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The message depends on whether any orders exist. For example, if all holds 5 orders
            // and the search leaves shown empty, the panel says "Nothing found."
            if (shown.isEmpty()) {
                Text(
                    if (all.isEmpty()) "No online orders yet. When a customer orders from your menu link, it is saved here."
                    else "Nothing found.",
                    color = Color.Gray,
                    modifier = Modifier.padding(vertical = 30.dp)
                )
            }

            // Cards appear in the same order as shown. This composable does not sort them.
            shown.forEach { o ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White)
                        .border(BorderStroke(1.dp, com.zennero.app.ui.theme.BorderLight), RoundedCornerShape(14.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // isDelivery picks both the label and its colour, blue for delivery and
                        // green for pickup.
                        Chip(if (o.isDelivery) "🛵 Delivery" else "🥡 Pickup", if (o.isDelivery) Color(0xFF1D4ED8) else Color(0xFF15803D))
                        Chip(o.kind, Color(0xFF7C3AED))
                        Spacer(Modifier.weight(1f))
                        // createdAt is read as epoch milliseconds through Date(long), then
                        // formatted with the caller's fmt.
                        Text(fmt.format(Date(o.createdAt)), color = Color.Gray, fontSize = 12.sp)
                    }
                    // A blank or whitespace-only name is shown as "Customer".
                    Text(o.name.ifBlank { "Customer" }, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF0F172A))
                    // The phone, map link and address lines appear only when their field is not
                    // blank. The map link is cut to one line with an ellipsis.
                    if (o.phone.isNotBlank()) {
                        Text("📞  ${o.phone}", fontSize = 15.sp, color = Color(0xFF0F172A), fontWeight = FontWeight.Bold)
                    }
                    if (o.mapLink.isNotBlank()) {
                        Text("📍  ${o.mapLink}", fontSize = 13.sp, color = Color(0xFF1D4ED8), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    if (o.address.isNotBlank()) {
                        Text("🏠  ${o.address}", fontSize = 13.sp, color = Color(0xFF334155))
                    }
                    // Each item is shown as quantity × name, joined with commas. For example: "2 ×
                    // Tea, 1 × Cake".
                    Text(o.items.joinToString(", ") { "${it.quantity} × ${it.name}" }, fontSize = 13.sp, color = Color(0xFF475569))
                    // Locale.ENGLISH keeps the decimal point as a dot on every device. Three
                    // decimals are always shown, so with cur "OMR" a total of 1.5 reads "OMR
                    // 1.500".
                    Text("$cur ${String.format(Locale.ENGLISH, "%.3f", o.total)}", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = PrimaryMaroon)
                    if (o.note.isNotBlank()) Text("📝 ${o.note}", fontSize = 12.sp, color = Color(0xFF92400E))

                    // FlowRow moves the action buttons onto more lines when the card is too narrow
                    // for them all.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The same deleting holder goes to every card, so the caller can see which
                        // order's delete was chosen.
                        OnlineOrderActions(viewModel, o, uri, clipboard, deleting).apply { invoke() }
                    }
                }
            }

        }
    }
}
