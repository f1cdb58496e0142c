package com.zennero.app.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** The size of the area [ProvideScreenInfo] lays its content in; read only inside it. */
val LocalScreenInfo: ProvidableCompositionLocal<ScreenInfo> =
    compositionLocalOf { error("LocalScreenInfo is read outside ProvideScreenInfo") }

/** Measures the space it is given and provides it as [LocalScreenInfo] to [content]. */
@Composable
fun ProvideScreenInfo(content: @Composable () -> Unit) {
    BoxWithConstraints {
        val info = ScreenInfo(maxWidth.value.toInt(), maxHeight.value.toInt())
        CompositionLocalProvider(LocalScreenInfo provides info) { content() }
    }
}
