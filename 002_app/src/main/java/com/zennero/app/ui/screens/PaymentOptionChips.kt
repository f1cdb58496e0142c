/*
 * Draws payment-mode chips that act as a single-choice group backed by state the caller owns.
 * Clicking a chip writes its mode into the shared choice and clears the shared error text.
 * Selection is worked out on each composition by comparing each chip's mode with the current
 * choice. Because of that, a change to the choice made elsewhere restyles the chips with no extra
 * wiring.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zennero.app.model.PaymentMode
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.SurfaceSoft
import com.zennero.app.ui.theme.TextPrimary

@Composable
internal fun FlowRowScope.PaymentOptionChips(
    options: List<Pair<PaymentMode, String>>,
    choice: MutableState<PaymentMode>,
    error: MutableState<String?>
) {
    options.forEach { (mode, label) ->
        val on = choice.value == mode
        // The lambda is kept across recompositions and is rebuilt only when the choice state, the
        // mode or the error state changes.
        val onClick = remember(choice, mode, error) {
            { choice.value = mode; error.value = null }
        }
        // The fixed 110dp width keeps every chip the same size whatever its label length. The
        // selected chip fills and borders itself in the primary color.
        Box(
            modifier = Modifier
                .width(110.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (on) PrimaryMaroon else SurfaceSoft)
                .border(1.dp, if (on) PrimaryMaroon else BorderLight, RoundedCornerShape(12.dp))
                .clickable(onClick = onClick)
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(label, color = if (on) Color.White else TextPrimary, fontWeight = FontWeight.Bold)
        }
    }
}
