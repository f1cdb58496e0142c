/*
 * Draws the row of bill actions above the bill and turns each tap into one of the caller's
 * callbacks; it keeps no bill state itself, only the text typed into the customer search. The
 * customer slot shows the chosen customer when there is one and the search field when there is
 * none, so clearing the customer brings the search back. Any part named in the hidden set is
 * skipped. The search keeps its typed text locally, filters the given customer list as the user
 * types, and hands back either the chosen customer's id or a new name and phone to add.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import com.zennero.app.data.Customer
import com.zennero.app.model.Localization
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextPrimary

/**
 * The strip above the bill: the bill's customer (a field that finds a customer by name or phone,
 * or adds one), Next bill, Pending bills with their count and Clear bill. Each part can be hidden
 * in Settings: "customer", "nextbill", "pending", "clearbill" in [hiddenPayButtons].
 */
@Composable
fun BillActionStrip(
    customer: Customer?,
    onCustomerClick: () -> Unit,
    onClearCustomer: () -> Unit,
    onNextBill: () -> Unit,
    onPendingBills: () -> Unit,
    pendingCount: Int,
    onClearBill: () -> Unit,
    currentLanguage: String,
    customers: List<Customer>,
    onSelectCustomer: (String) -> Unit,
    onAddCustomer: (String, String) -> Unit,
    onCustomerFocusChange: (Boolean) -> Unit,
    hiddenPayButtons: Set<String>,
) {
    Row(
        Modifier.fillMaxWidth().background(CardSurface).padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // When the customer part is hidden, the empty weighted Box in the else branch still takes
        // the flexible width, so the remaining buttons stay pushed to the right edge.
        if ("customer" !in hiddenPayButtons) {
            Box(Modifier.weight(1f)) {
                if (customer != null) {
                    // A tap on the chosen customer's card reuses onCustomerClick, the same
                    // callback as the person icon in the finder.
                    Row(
                        Modifier.fillMaxWidth().height(40.dp)
                            .background(PrimaryMaroon.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                            .clickable(onClick = onCustomerClick).padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.Person, contentDescription = null, tint = PrimaryMaroon, modifier = Modifier.size(18.dp))
                        Column(Modifier.weight(1f).padding(start = 6.dp)) {
                            Text(customer.name, fontWeight = FontWeight.Bold, fontSize = 13.sp, color = TextPrimary, maxLines = 1)
                            Text(customer.phone, fontSize = 10.sp, color = TextPrimary, maxLines = 1)
                        }
                        // This button takes the tap itself, so clearing does not also fire the
                        // card's onCustomerClick; once the caller drops the customer, the finder
                        // appears again with an empty query.
                        IconButton(onClick = onClearCustomer, modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Default.Close, contentDescription = "Clear customer", modifier = Modifier.size(16.dp))
                        }
                    }
                } else {
                    // The finder is only composed while no customer is set, so choosing one
                    // removes it and drops its remembered query.
                    CustomerFinder(currentLanguage, customers, onSelectCustomer, onAddCustomer, onCustomerFocusChange, onCustomerClick)
                }
            }
        } else {
            Box(Modifier.weight(1f))
        }
        if ("nextbill" !in hiddenPayButtons) {
            StripButton(Icons.Default.NoteAdd, Localization.get("Next Bill", currentLanguage), Color(0xFF0F766E), onNextBill)
        }
        if ("pending" !in hiddenPayButtons) {
            // The count is always appended, even at zero, for example "Pending (3)" or "Pending
            // (0)".
            StripButton(Icons.Default.ReceiptLong, "${Localization.get("Pending", currentLanguage)} ($pendingCount)", Color(0xFFB45309), onPendingBills)
        }
        if ("clearbill" !in hiddenPayButtons) {
            StripButton(Icons.Default.DeleteSweep, Localization.get("Clear", currentLanguage), Color(0xFFB91C1C), onClearBill)
        }
    }
}

/**
 * A fixed-height button with the icon over a single-line label, in the given colour on a 10% tint
 * of the same colour.
 */
@Composable
private fun StripButton(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    Column(
        Modifier.height(44.dp).background(color.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
        Text(label, fontSize = 10.sp, color = color, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * Type a name or phone: matching customers drop down; a typed phone (6+ digits) with no match
 * offers "Add" with the name typed before it ("Ali 99112233").
 */
@Composable
private fun CustomerFinder(
    currentLanguage: String,
    customers: List<Customer>,
    onSelectCustomer: (String) -> Unit,
    onAddCustomer: (String, String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onMore: () -> Unit,
) {
    // This text lives only in this composable; selecting or adding sets it back to "", which also
    // closes the menu.
    var query by remember { mutableStateOf("") }
    val q = query.trim()
    // A query with no digits matches on name only, while any digit also matches phones containing
    // just the typed digits. For example "Ali 9911" tests "9911" against the phones. The list is
    // capped at six rows.
    val matches = if (q.isEmpty()) emptyList() else customers.filter {
        it.name.contains(q, ignoreCase = true) || (q.any(Char::isDigit) && it.phone.contains(q.filter(Char::isDigit)))
    }.take(6)
    // The query is split into its digits and the rest. For example "Ali 99112233" gives phone
    // "99112233" and name "Ali", and those two parts feed the Add row.
    val phone = q.filter(Char::isDigit)
    val name = q.filterNot(Char::isDigit).trim()
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text(Localization.get("Customer", currentLanguage), fontSize = 12.sp) },
            singleLine = true,
            modifier = Modifier.weight(1f).onFocusChanged { onFocusChange(it.isFocused) },
        )
        IconButton(onClick = onMore, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.Person, contentDescription = "Customers", tint = PrimaryMaroon)
        }
    }
    // The menu opens for any match or for six or more typed digits. It is not focusable, so the
    // text field keeps focus and typing goes on while it is open.
    DropdownMenu(
        expanded = matches.isNotEmpty() || phone.length >= 6,
        onDismissRequest = { query = "" },
        properties = PopupProperties(focusable = false),
    ) {
        matches.forEach { c ->
            DropdownMenuItem(text = { Text("${c.name} · ${c.phone}") }, onClick = { onSelectCustomer(c.id); query = "" })
        }
        // Add is offered only when nothing matched. Digits alone, such as "99112233", have a blank
        // name part, so the phone is used as the name too.
        if (matches.isEmpty() && phone.length >= 6) {
            DropdownMenuItem(
                text = { Text("+ " + Localization.get("Add", currentLanguage) + " " + name.ifBlank { phone } + " · " + phone) },
                onClick = { onAddCustomer(name.ifBlank { phone }, phone); query = "" },
            )
        }
    }
}
