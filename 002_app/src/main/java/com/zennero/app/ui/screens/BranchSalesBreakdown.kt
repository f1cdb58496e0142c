/*
 * Shows one branch's sales as cash, card and online chips placed directly in the caller's flow
 * row.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zennero.app.data.BranchSales

/** A single branch's cash, card and online totals as three colored money chips. */
@Composable
internal fun FlowRowScope.BranchSalesBreakdown(sales: BranchSales) {
    // The chips appear in the row in the same order as these calls.
    MoneyChip("Cash", sales.cash, Color(0xFF047857), Color(0xFFD1FAE5))
    MoneyChip("Card", sales.card, Color(0xFF1D4ED8), Color(0xFFDBEAFE))
    MoneyChip("Online", sales.online, Color(0xFFA16207), Color(0xFFFEF9C3))
}
