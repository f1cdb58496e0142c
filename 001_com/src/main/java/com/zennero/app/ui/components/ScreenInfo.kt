package com.zennero.app.ui.components

/** Responsive breakpoints derived from the screen size in dp. */
class ScreenInfo(val widthDp: Int, val heightDp: Int) {
    /**
     * The width thresholds nest, so a phone width is also very narrow and narrow.
     */
    val isNarrow: Boolean get() = widthDp < 1150
    val isVeryNarrow: Boolean get() = widthDp < 760
    val isPhone: Boolean get() = widthDp < 600
    val isShort: Boolean get() = heightDp < 700
}
