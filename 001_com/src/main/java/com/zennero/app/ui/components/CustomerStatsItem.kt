/*
 * Renders one full-width row of four customer statistics inside a lazy list item: order count,
 * bills on credit, total spent and the date of the last order. Every value is derived from the
 * constructor data each time the row is composed.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zennero.app.ui.theme.StatusAvailableGreen as Green
import com.zennero.app.ui.theme.StatusOccupiedRed as Red
import androidx.compose.ui.unit.dp

import com.zennero.app.data.Customer
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextPrimary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The scope is used only as the receiver around the Row. The four cells share the width by weight.
 */
internal class CustomerStatsItem(
    private val orders: List<OrderRecord>,
    private val customer: Customer,
    private val spent: Double,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Stat("Orders", orders.size.toString(),
                PrimaryMaroon, Modifier.weight(1f))
            // Counts only entries whose kind is exactly "due" and which carry a non-blank orderId.
            // For example, three due entries where one has a blank orderId show 2.
            Stat("Bills on credit",
                customer.entries.count { it.kind == "due" && it.orderId.isNotBlank() }.toString(),
                Red, Modifier.weight(1f))
            // The weights total 4.3 (1+1+1.3+1), so this cell gets 1.3/4.3, about 30% of the
            // width, against roughly 23% for each other cell.
            Stat("Total spent", omr3(spent), Green,
                Modifier.weight(1.3f))
            // The first order in the list is taken as the latest, so the list's ordering decides
            // which date shows. An empty list or a createdAt of 0 or less yields "-". Otherwise
            // the epoch millis are formatted as day plus short English month in the device time
            // zone.
            val last = orders.firstOrNull()?.createdAt?.takeIf { it > 0 }?.let {
                SimpleDateFormat("dd MMM", Locale.ENGLISH).format(Date(it)) } ?: "-"
            Stat("Last order", last, TextPrimary, Modifier.weight(1f))
        }
    }
}
