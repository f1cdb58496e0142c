package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.Customer
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextSecondary
import java.util.Locale

/** Colours an avatar can take; a customer keeps the same one (picked from the id). */
private val AvatarColors = listOf(
    Color(0xFF7C3AED), Color(0xFF2563EB), Color(0xFF0891B2), Color(0xFF059669),
    Color(0xFFD97706), Color(0xFFDC2626), Color(0xFFDB2777), Color(0xFF4F46E5),
)

/** Round badge with the customer's initials ("#" for a customer known only by phone). */
@Composable
fun Avatar(customer: Customer, size: Int) {
    val initials = customer.name.split(' ').filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.take(1).uppercase() }.ifBlank { "#" }
    Box(
        Modifier.size(size.dp).clip(CircleShape)
            .background(AvatarColors[Math.floorMod(customer.id.hashCode(), AvatarColors.size)]),
        contentAlignment = Alignment.Center,
    ) {
        Text(initials, color = Color.White, fontSize = (size * 0.38f).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun EditIcon() = Icon(Icons.Default.Edit, contentDescription = "Edit", tint = PrimaryMaroon)

@Composable
fun DeleteIcon() = Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color(0xFFB91C1C))

/** A figure with its label under it, on a tint of [color]. */
@Composable
fun Stat(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(color.copy(alpha = 0.08f))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(value, color = color, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        Text(label, color = TextSecondary, fontSize = 11.sp, maxLines = 1)
    }
}

/** A small filled button with a text label. */
@Composable
fun Action(label: String, bg: Color, fg: Color, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(10.dp)).background(bg).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = fg, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** An amount as the customer screens show it: "OMR 1.500". */
internal fun omr3(v: Double): String = String.format(Locale.ENGLISH, "OMR %.3f", v)
