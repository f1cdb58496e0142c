package com.zennero.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.rememberLogoBitmap
import com.zennero.app.model.Localization
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.StatusOccupiedDark
import com.zennero.app.ui.theme.SurfaceSoft
import com.zennero.app.ui.theme.TextSecondary

/**
 * An inventory item: its photo ([imageUrl], a file path) or a placeholder, its name in [lang],
 * price, sizes and stock. A tap edits it; the bell asks to be told when it is back in stock.
 */
@Composable
fun FoodItemCard(
    item: MenuItem,
    lang: String,
    imageUrl: String?,
    onEditClick: () -> Unit,
    onNotifyClick: () -> Unit,
) {
    val photo = rememberLogoBitmap(imageUrl)
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onEditClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = CardSurface),
        border = BorderStroke(1.dp, BorderLight),
    ) {
        Box(Modifier.fillMaxWidth().height(96.dp).background(SurfaceSoft), contentAlignment = Alignment.Center) {
            if (photo != null) {
                Image(photo, item.name, Modifier.fillMaxWidth().height(96.dp), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Default.Fastfood, null, tint = TextSecondary, modifier = Modifier.size(36.dp))
            }
            // Veg / non-veg mark, as on printed menus.
            Box(
                Modifier.align(Alignment.TopStart).padding(6.dp).size(12.dp).clip(CircleShape)
                    .background(if (item.isVeg) Color(0xFF16A34A) else Color(0xFFB91C1C)),
            )
            IconButton(onClick = onNotifyClick, modifier = Modifier.align(Alignment.TopEnd).size(32.dp)) {
                Icon(
                    if (item.notifyWhenAvailable) Icons.Default.Notifications else Icons.Default.NotificationsNone,
                    Localization.get("Notify when in stock", lang),
                    tint = if (item.notifyWhenAvailable) PrimaryMaroon else TextSecondary,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            val name = if (lang == "Arabic" && item.nameAr.isNotBlank()) item.nameAr else item.name
            Text(name, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("%.3f".format(item.price), fontSize = 12.sp, color = PrimaryMaroon, fontWeight = FontWeight.SemiBold)
                if (item.sizeOptions.isNotEmpty()) {
                    Text(item.sizeOptions.joinToString("/") { it.first.take(1) }, fontSize = 11.sp, color = TextSecondary)
                }
            }
            if (item.trackStock) {
                val text = if (item.isAvailable) "${Localization.get("Stock", lang)}: ${item.stock}" else Localization.get("Out of stock", lang)
                Text(text, fontSize = 11.sp, color = if (item.isLowStock) StatusOccupiedDark else TextSecondary)
            }
        }
    }
}
