package com.zennero.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zennero.app.data.rememberLogoBitmap

/** The shop's logo, faint, over the middle of the screen (it takes no clicks); nothing without a logo. */
@Composable
fun LogoWatermark(logoPath: String?) {
    val logo = rememberLogoBitmap(logoPath) ?: return
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Image(logo, contentDescription = null, alpha = 0.06f, modifier = Modifier.size(320.dp))
    }
}
