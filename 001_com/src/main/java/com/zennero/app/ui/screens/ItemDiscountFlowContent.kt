/*
 * Shows menu items as selectable cards inside a FlowRow so the user can pick the items a discount
 * applies to. The class holds the items to show, a snapshot-backed list of picked ids, each item's
 * active discount by id, and a currency label. Calling it with a FlowRowScope emits one card per
 * item. A tap adds or removes the id in picked, which makes Compose redraw the cards with their
 * new selected look. Chip draws the small pill that shows an item's current discount.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.ItemDiscount
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon

import java.util.Locale

// One selectable card per shown item; tapping toggles the item's id in the picked list.
internal class ItemDiscountFlowContent(
    val shown: List<MenuItem>,
    val picked: SnapshotStateList<String>,
    val activeById: Map<String, ItemDiscount>,
    val cur: String,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Cards follow the order of shown; an empty list emits nothing.
        shown.forEach { item ->
            val on = picked.contains(item.id)
            // Null when the item has no active discount, in which case no chip is drawn.
            val d = activeById[item.id]
            // The fixed width lets cards wrap across rows. The tap only adds an id that is not
            // already in picked, so the list gets no duplicates from here.
            Row(
                Modifier.width(236.dp).clip(RoundedCornerShape(12.dp))
                    .background(if (on) PrimaryMaroon.copy(alpha = 0.08f) else Color.White)
                    .border(if (on) 2.dp else 1.dp, if (on) PrimaryMaroon else BorderLight, RoundedCornerShape(12.dp))
                    .clickable { if (on) picked.remove(item.id) else picked.add(item.id) }
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    Modifier.size(22.dp)
                        .background(if (on) PrimaryMaroon else Color.White, CircleShape)
                        .border(1.5.dp, if (on) PrimaryMaroon else Color(0xFFCBD5E1), CircleShape),
                    contentAlignment = Alignment.Center,
                ) { if (on) Text("✓", fontSize = 13.sp, color = Color.White, fontWeight = FontWeight.ExtraBold) }
                // weight(1f) gives the text all leftover width, which pushes the discount chip to
                // the card's end.
                Column(Modifier.weight(1f)) {
                    // An unselected card stays white in dark mode, so its name keeps a dark colour.
                    Text(item.name, color = if (on) Color.Unspecified else Color(0xFF0F172A), fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                    // Locale.ENGLISH keeps a dot as the decimal separator on any device; a price
                    // of 2.5 shows as "2.500".
                    Text("$cur ${"%.3f".format(Locale.ENGLISH, item.price)}", fontSize = 12.sp, color = GreenDark, fontWeight = FontWeight.SemiBold)
                }
                // The label is the formatted percent with a leading minus and a trailing percent
                // sign.
                if (d != null) Chip("-${pctText(d.percent)}%", Color(0xFFFEE2E2), Color(0xFFB91C1C))
            }
        }
    }
}

@Composable
internal fun Chip(text: String, bg: Color, fg: Color) {
    // Clip comes before background so the fill is rounded; padding comes after so it sits inside
    // the fill.
    Box(Modifier.clip(CircleShape).background(bg).padding(horizontal = 8.dp, vertical = 3.dp)) {
        Text(text, color = fg, fontSize = 10.5.sp, fontWeight = FontWeight.ExtraBold)
    }
}
