/*
 * Renders ranked horizontal bar lists of item sales for report screens, and a faint placeholder
 * chart for when there is no data. BestSellersBars and SlowMoversBars turn each ItemSale into a
 * BarRow. Each row gets a rank of index plus one, the localized name, the quantity as text, and
 * the quantity divided by a top quantity as the bar fraction. Each BarRow animates its bar from
 * zero to that fraction, and each row starts 90 ms after the one above it.
 */
package com.zennero.app.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.zennero.app.data.ItemSale
import com.zennero.app.data.SalesReport
import com.zennero.app.model.Localization
import com.zennero.app.ui.components.Text

/** Best sellers as green bars scaled to the top quantity; placeholder bars when there are none. */
@Composable
internal fun ColumnScope.BestSellersBars(best: List<ItemSale>, language: String) {
    if (best.isEmpty()) {
        PlaceholderBars(Color(0xFF16A34A))
    } else {
        // The floor of 1 keeps the divisor nonzero when every quantity is zero. With quantities 40
        // and 10, maxQ is 40 and the bars fill 1.0 and 0.25.
        val maxQ = best.maxOf { it.quantity }.coerceAtLeast(1)
        // Index 2 gives rank 3 and a 180 ms animation delay.
        best.forEachIndexed { index, sale ->
            BarRow(
                index + 1,
                Localization.getItemName(sale.name, language),
                sale.quantity.toString(),
                sale.quantity.toFloat() / maxQ,
                Color(0xFF16A34A),
                index * 90
            )
        }
    }
}

/** Slow movers as orange bars scaled to the report's top quantity, never thinner than a sliver. */
@Composable
internal fun ColumnScope.SlowMoversBars(report: SalesReport?, slow: List<ItemSale>, language: String) {
    // The divisor is the largest quantity in the whole report, not in the slow list, so these bars
    // are measured against the best seller. A null report or empty itemSales falls back to 1.
    val maxQ = (report?.itemSales?.maxOfOrNull { it.quantity } ?: 1).coerceAtLeast(1)
    // With a report top of 200 and a slow item at 3, the fraction 0.015 is raised to the 0.04
    // floor.
    slow.forEachIndexed { index, sale ->
        BarRow(
            index + 1,
            Localization.getItemName(sale.name, language),
            sale.quantity.toString(),
            (sale.quantity.toFloat() / maxQ).coerceAtLeast(0.04f),
            Color(0xFFF97316),
            index * 90
        )
    }
}

/** False on the first frame, true once composition has settled. */
@Composable
private fun rememberGo(): Boolean {
    var go by remember { mutableStateOf(false) }
    // The effect runs once after the first composition, and the state change recomposes the
    // caller, which gives animateFloatAsState a new target to animate toward.
    LaunchedEffect(Unit) { go = true }
    return go
}

/**
 * One ranked row, with the rank, name and value on a line above a tinted track that holds the bar.
 * The ratio is clamped to 0..1 so the fill never goes past the track.
 */
@Composable
private fun BarRow(
    rank: Int,
    label: String,
    valueText: String,
    ratio: Float,
    accent: Color,
    animDelay: Int
) {
    // The bar grows from nothing to its share once the list is on screen.
    val width by animateFloatAsState(
        if (rememberGo()) ratio.coerceIn(0f, 1f) else 0f,
        tween(700, delayMillis = animDelay),
        label = "bar"
    )
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("$rank", color = Color.Gray, fontSize = 12.sp, modifier = Modifier.width(22.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label takes the leftover width and stays on one line, so a long name cannot
                // push the value off the row.
                Text(label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
                Text(valueText, color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(accent.copy(alpha = 0.12f))) {
                Box(Modifier.fillMaxWidth(width).fillMaxHeight().background(accent))
            }
        }
    }
}

/** Faint bars of differing heights standing in for a chart with no data yet. */
@Composable
internal fun PlaceholderBars(accent: Color, days: Int = 7) {
    Row(
        Modifier.fillMaxWidth().height(48.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // Heights cycle through 0.35, 0.5, 0.65 and 0.8 of 48 dp, so the default seven bars run
        // 0.35, 0.5, 0.65, 0.8, 0.35, 0.5, 0.65.
        repeat(days) { i ->
            Box(
                Modifier.weight(1f).fillMaxHeight(0.35f + 0.15f * (i % 4))
                    .clip(RoundedCornerShape(4.dp)).background(accent.copy(alpha = 0.15f))
            )
        }
    }
}
