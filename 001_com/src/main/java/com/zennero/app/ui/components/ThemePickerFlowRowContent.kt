/*
 * Draws one tappable column per entry in look.accents, each a colored circle above the accent's
 * name, for placement inside a flow row. Which swatch is highlighted comes only from comparing ids
 * with look.accent.id. A tap hands the accent's id to look.choose. Nothing is kept locally, so the
 * highlight follows whatever accent look reports on the next composition.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.theme.AppLook
import com.zennero.app.ui.theme.TextPrimary

@Composable
internal fun FlowRowScope.ThemePickerFlowRowContent(look: AppLook) {
    look.accents.forEach { a ->
        val on = look.accent.id == a.id
        Column(
            modifier = Modifier.clickable { look.choose(a.id) },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Accent swatch; the selected one gets a thicker ring and a check mark
            Box(
                modifier = Modifier.size(34.dp)
                    .clip(CircleShape)
                    .background(a.main)
                    .border(if (on) 3.dp else 1.dp, if (on) TextPrimary else Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                if (on) {
                    Text("\u2713", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
            // The label sits under the swatch at 10 sp.
            Text(a.name, fontSize = 10.sp)
        }
    }
}
