/*
 * Data that groups a list of item strings under an emoji, a title and an accent color.
 */
package com.zennero.app.ui.screens

private data class FeatureGroup(
    val emoji: String,
    val title: String,
    val accent: androidx.compose.ui.graphics.Color,
    val items: List<String>
)
