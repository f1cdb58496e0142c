package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.zennero.app.data.ItemSale
import com.zennero.app.data.SalesReport
import com.zennero.app.model.Localization

/** Best sellers as green bars scaled to the top quantity; placeholder bars when there are none. */
@Composable
private fun ColumnScope.BestSellersBars(best: List<ItemSale>, language: String) {
    if (best.isEmpty()) {
        PlaceholderBars(Color(0xFF16A34A))
    } else {
        // The floor of 1 stops a divide by zero when every quantity is 0. With a top of 40, an
        // item selling 10 gets ratio 0.25.
        val maxQ = best.maxOf { it.quantity }.coerceAtLeast(1)
        // animDelay grows by 90 per row, so rank 3 gets 180.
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
private fun ColumnScope.SlowMoversBars(report: SalesReport?, slow: List<ItemSale>, language: String) {
    // Scaled to the whole report's top seller, so slow bars stay short. A null report or empty
    // itemSales falls back to 1.
    val maxQ = (report?.itemSales?.maxOfOrNull { it.quantity } ?: 1).coerceAtLeast(1)
    // The 0.04 floor keeps zero-sale rows visible.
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
    // Runs once after the first composition, and the state change recomposes with true.
    LaunchedEffect(Unit) { go = true }
    return go
}

@Composable
private fun BarRow(
    rank: Int,
    label: String,
    valueText: String,
    ratio: Float,
    accent: Color,
    animDelay: Int
) {
}

@Composable
internal fun PlaceholderBars(accent: Color, days: Int = 7) {
}
