@file:JvmName("LogoLoaderKt")

package com.zennero.app.data

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the cached logo at once if present, otherwise decodes it on the IO dispatcher.
 */
@Composable
fun rememberLogoBitmap(path: String?): ImageBitmap? {
    val cached = remember(path) { LogoLoader.cached(path) }
    // key1 restarts the producer whenever path changes.
    return produceState<ImageBitmap?>(initialValue = cached, key1 = path) {
        // Re-read the cache, since another caller may have filled it after remember ran; this
        // skips a second decode.
        value = LogoLoader.cached(path)
        if (value == null && !path.isNullOrBlank()) {
            value = withContext(Dispatchers.IO) { LogoLoader.load(path) }
        }
    }.value
}
