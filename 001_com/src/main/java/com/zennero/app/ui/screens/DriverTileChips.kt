/*
 * Summarises a driver's jobs as count chips for on-the-way and delivered jobs, plus an amount chip
 * when money is owed.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Status chips row in DriverTile. */
@Composable
internal fun FlowRowScope.DriverTileChips(
    onWay: Int,
    delivered: Int,
    toPay: Double,
    cur: String
) {
    // A count of zero switches to neutral colours, making idle drivers look muted.
    Chip("On the way $onWay", if (onWay > 0) Color(0xFFFEF3C7) else Color(0xFFF1F5F9), if (onWay > 0) Color(0xFFB45309) else Color.Gray)
    Chip("Delivered $delivered", Color(0xFFDCFCE7), Color(0xFF166534))
    // A zero or negative amount hides this chip.
    if (toPay > 0) Chip("To pay ${money(cur, toPay)}", Color(0xFFDBEAFE), Color(0xFF1D4ED8))
}
