/*
 * Renders one expense entry as a card row inside a caller's Column, with the title and the bill
 * reference and date on the left, and the amount and a delete button on the right. The caller's
 * shared list and notification states pass unchanged into the click handler built by
 * ExpenseDeleteAction.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text

import java.util.Locale

/**
 * Extension on ColumnScope, so it can only be called inside a Column body; the function itself
 * reads exp and never writes the shared states.
 */
@Composable
internal fun ColumnScope.ExpenseCardContent(
    exp: StoreExpenseEntry,
    expensesList: MutableState<List<StoreExpenseEntry>>,
    notificationMsg: MutableState<String>,
) {
    // SpaceBetween pushes the text column and the amount group to opposite edges of the full-width
    // row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(exp.title, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                "Bill Ref: ${exp.billRef} • Date: ${exp.date}",
                color = Color.Gray,
                fontSize = 12.sp,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Three fixed decimals with an English locale keep a dot separator whatever the device
            // locale, so an amount of 12.5 shows as OMR 12.500.
            Text(
                "OMR ${String.format(Locale.ENGLISH, "%.3f", exp.amount)}",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF047857),
            )
            // Remembering the handler keeps the same lambda across recompositions, so the
            // IconButton gets a stable onClick.
            IconButton(
                // Rebuilt only when the list state or the entry changes
                onClick = remember(expensesList, exp) { ExpenseDeleteAction(expensesList, exp, notificationMsg) },
                content = { Icon(Icons.Filled.Delete, null, tint = Color(0xFFEF4444), modifier = Modifier.size(12.dp)) }
            )
        }
    }
}
