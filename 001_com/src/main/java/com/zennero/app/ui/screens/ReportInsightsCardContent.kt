/*
 * Draws a payment-mix card inside a column. It shows a stacked horizontal bar whose segments grow
 * from near zero to each payment method's share, then a legend row per method with its amount and
 * percentage. Cash, card, online and due amounts come from an optional SalesReport, and zero
 * amounts are dropped. When the gross amount is not positive or no amounts remain, PlaceholderBars
 * is drawn instead.
 */
package com.zennero.app.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.SalesReport
import com.zennero.app.ui.theme.TextPrimary

import java.util.Locale

@Composable
internal fun ColumnScope.ReportInsightsCard(
    report: SalesReport?
) {
    // The total only decides whether to show the placeholder; shares use the sum of the shown
    // parts. For example, cash 6 and card 2 with gross 10 show cash as 75%, not 60%.
    val total = report?.grossSales ?: 0.0
    // Each Triple holds a label, an amount and a colour; the filter removes zero and negative
    // amounts, so those methods get neither a segment nor a legend row.
    val mix = listOf(
        Triple("Cash", report?.cashSales ?: 0.0, Color(0xFF059669)),
        Triple("Card", report?.cardSales ?: 0.0, Color(0xFF2563EB)),
        Triple("Online", report?.onlineSales ?: 0.0, Color(0xFFD97706)),
        Triple("Credit", report?.dueSales ?: 0.0, Color(0xFFDC2626))
    ).filter { it.second > 0 }

    // Returning here skips the remembered flag and effect, so a report with no shown parts never
    // animates.
    if (total <= 0 || mix.isEmpty()) { PlaceholderBars(Color(0xFF3B82F6), 1); return }

    // Trigger sweep animation when data appears
    var go by remember(report) { mutableStateOf(false) }
    // The flag starts false after each new report, so every segment first composes at 0.0001 and
    // then animates to its share.
    LaunchedEffect(report) { go = true }

    // Shares are relative to the sum of the shown parts
    val sum = mix.sumOf { it.second }

    // Stacked bar
    Row(Modifier.fillMaxWidth().height(22.dp)
        .clip(RoundedCornerShape(11.dp)).background(Color(0xFFE5E7EB))) {
        // Each segment starts 120 ms after the previous one, so a fourth segment starts at 360 ms
        // and ends at 1260 ms.
        mix.forEachIndexed { i, t ->
            val fraction by animateFloatAsState(
                if (go) (t.second / sum).toFloat() else 0.0001f,
                tween(900, easing = FastOutSlowInEasing, delayMillis = i * 120),
                label = "mix"
            )
            // Row weights must be greater than zero, so the floor keeps a segment that is still
            // animating valid.
            Box(Modifier.weight(fraction.coerceAtLeast(0.0001f)).fillMaxHeight().background(t.third))
        }
    }
    Spacer(Modifier.height(8.dp))
    // Legend rows follow the same order and colours as the bar segments.
    mix.forEach { t ->
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(t.third))
            Spacer(Modifier.width(8.dp))
            Text(t.first, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Locale.ENGLISH keeps a dot as the decimal separator, so 6.0 prints as "OMR 6.000".
            Text("OMR ${"%.3f".format(Locale.ENGLISH, t.second)}", color = t.third, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            // Each percentage is rounded on its own, so three equal parts show 33% each and the
            // total can differ from 100.
            Text("${"%.0f".format(Locale.ENGLISH, t.second * 100 / sum)}%", color = Color.Gray, fontSize = 12.sp)
        }
    }
}
