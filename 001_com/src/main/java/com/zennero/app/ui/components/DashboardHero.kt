/*
 * Draws the home screen header: a time-of-day greeting with the staff name and a role badge, then
 * a row of tiles summarising today's business. todayStats walks the order list once. It counts
 * open orders from every day, and it counts and sums the paid totals only for orders whose id
 * carries today's date stamp. DashboardHero caches those figures and the occupied-table count with
 * remember keyed on the input lists, so they are recomputed only when a different list is passed.
 * Labels go through Localization in the current language, and Tile renders each figure above its
 * label.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.model.Localization
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.PrimaryMaroonDark
import com.zennero.app.ui.theme.PrimaryMaroonLight

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val Gold = Color(0xFFFBBF24)

/** Today's snapshot from the order list. */
private fun todayStats(orders: List<OrderRecord>): TodayStats {
    // The date is formatted as two-digit year, month and day in the default time zone; it must
    // equal the six digits captured after "#ORD-" in an order id.
    val today = SimpleDateFormat("yyMMdd", Locale.ENGLISH).format(Date())
    var sales = 0.0; var count = 0; var open = 0
    for (o in orders) {
        // Open orders are counted whatever their date, so the open-bills tile can include older
        // orders.
        if (o.isOpen) open++
        val day = Regex("^#ORD-(\\d{6})-").find(o.id)?.groupValues?.get(1)
        if (day == today) {
            // For today's paid orders, commas are stripped and the first signed decimal is parsed,
            // so "OMR 1,250.500" adds 1250.5; an amount with no number adds 0.
            count++
            if (o.isPaid) sales += Regex("-?\\d+(?:\\.\\d+)?").find(o.totalAmount.replace(",", ""))?.value?.toDoubleOrNull() ?: 0.0
        }
    }
    return TodayStats(sales, count, open)
}

/**
 * Uses the device's local hour: 0–11 gives morning, 12–17 afternoon and 18–23 evening. The English
 * phrase serves as a Localization key.
 */
private fun greetingKey(): String {
    val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
    return when { h < 12 -> "Good morning"; h < 18 -> "Good afternoon"; else -> "Good evening" }
}

/** Home hero: a greeting plus today's sales / orders / busy tables / open bills. */
@Composable
fun DashboardHero(
    staffName: String,
    roleLabel: String,
    currentLanguage: String,
    currency: String,
    orders: List<OrderRecord>,
    tables: List<RestaurantTable>,
    seeSales: Boolean,
    modifier: Modifier = Modifier,
) {
    val stats = remember(orders) { todayStats(orders) }
    val busyTables = remember(tables) { tables.count { it.status == TableStatus.OCCUPIED } }
    // The lambda is remembered per language, so t keeps the same instance until the language
    // changes.
    val t: (String) -> String = remember(currentLanguage) { { s -> Localization.get(s, currentLanguage) } }

    Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 26.dp, bottomStart = 26.dp))
                .background(Brush.linearGradient(listOf(PrimaryMaroonDark, PrimaryMaroon, PrimaryMaroonLight)))
                .padding(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 12.dp)
    ) {
        // Greeting row
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the name column the leftover width, while the role badge keeps its
            // natural size.
            Column(modifier = Modifier.weight(1f)) {
                Text(t(greetingKey()), color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp, lineHeight = 13.sp)
                // A blank staff name is shown as a dash, and a long one is cut off with an
                // ellipsis.
                Text(
                        staffName.ifBlank { "—" }, color = Color.White, fontSize = 19.sp,
                        lineHeight = 23.sp,
                        fontWeight = FontWeight.ExtraBold, overflow = TextOverflow.Ellipsis, maxLines = 1
                )
            }
            Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50)).background(Gold)
                        .padding(horizontal = 12.dp, vertical = 5.dp)
            ) {
                Text(
                        t(roleLabel), color = Color(0xFF3B2A00), fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold, maxLines = 1
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // Today tiles. Orders / busy / open are always shown; sales only when seeSales is set.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The sales value is shown with three decimals in the English locale, so the separator
            // is always a dot: 12.5 becomes "12.500". Its weight of 1.5 against 1 for each other
            // tile gives it 1.5/4.5, one third of the row.
            if (seeSales) Tile(t("Sales today") + " · " + currency, String.format(Locale.ENGLISH, "%.3f", stats.sales), Modifier.weight(1.5f), big = true)
            Tile(t("Orders today"), stats.orders.toString(), Modifier.weight(1f))
            Tile(t("Busy tables"), busyTables.toString(), Modifier.weight(1f))
            Tile(t("Open bills"), stats.openOrders.toString(), Modifier.weight(1f))
        }
    }
}

@Composable
private fun Tile(label: String, value: String, modifier: Modifier, big: Boolean = false) {
    // Compact tile: the parent's weights size it.
    Column(
            modifier = modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.14f))
                .border(1.dp, Color.White.copy(alpha = 0.22f), RoundedCornerShape(14.dp))
                .padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        // Big tiles use 16sp instead of 18sp for the value, and any value that is still too long
        // is truncated to one line.
        Text(
                value, color = Color.White, fontSize = if (big) 16.sp else 18.sp,
                lineHeight = 22.sp,
                fontWeight = FontWeight.ExtraBold, overflow = TextOverflow.Ellipsis, maxLines = 1
        )
        // Single-line label so all tiles line up.
        Text(
                label, color = Color.White.copy(alpha = 0.8f), fontSize = 9.sp,
                lineHeight = 11.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1
        )
    }
}
