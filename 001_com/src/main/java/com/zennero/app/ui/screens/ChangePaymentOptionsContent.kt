/*
 * Renders one 110 dp tile per payment option inside a flow row so the user can pick a payment
 * mode. The chosen mode lives in the caller's choice state, so the tiles and any other reader of
 * that state stay in step.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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

class ChangePaymentOptionsContent(
    private val options: List<Pair<PaymentMode, String>>,
    private val choice: MutableState<PaymentMode>,
    private val error: MutableState<String?>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Tiles follow the order of options. A tile is highlighted when its mode equals the
        // current choice, so duplicate modes in the list would highlight together.
        options.forEach { (mode, label) ->
            val selected = choice.value == mode
            // Background, border and text colour all switch on the same selected flag. A tap
            // stores the mode and also sets error to null, so any earlier error message disappears
            // once a mode is picked.
            Box(
                modifier = Modifier
                    .width(110.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (selected) PrimaryMaroon else SurfaceSoft)
                    .border(1.dp, if (selected) PrimaryMaroon else BorderLight, RoundedCornerShape(12.dp))
                    .clickable { choice.value = mode; error.value = null }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) { Text(label, color = if (selected) Color.White else TextPrimary, fontWeight = FontWeight.Bold) }
        }
    }
}
