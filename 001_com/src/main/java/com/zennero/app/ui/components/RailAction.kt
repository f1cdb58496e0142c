/*
 * Holds a label, an icon, two colours and a click callback; it is visible only within this file.
 */
package com.zennero.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private class RailAction(
    val label: String,
    val icon: ImageVector,
    val bg: Color,
    val fg: Color,
    val onClick: () -> Unit
)
