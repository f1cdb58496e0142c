package com.zennero.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/** A banner's line of text in the banner's weight and colour. */
@Composable
internal fun RText(text: String, weight: FontWeight, color: Color) {
    Text(text, color = color, fontWeight = weight)
}
