/*
 * Builds the till's 60dp header row on the dark maroon background and hands every action back to
 * the caller through its callbacks. The only state it keeps is whether the language menu is open.
 * The caller's content sits in a weighted box, so it takes all the width left over by the fixed
 * parts and is centred there. appLanguages is also read by AuthScreen, which offers the same
 * language buttons before sign-in.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.LogoLoader
import com.zennero.app.data.rememberLogoBitmap
import com.zennero.app.model.Localization
import com.zennero.app.model.StaffProfile
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.PrimaryMaroonDark

/** The languages the till speaks, as stored in PosUiState.currentLanguage, with their own names. */
val appLanguages = listOf("English" to "English", "Arabic" to "العربية", "Bengali" to "বাংলা")

/**
 * The till's header: logo and shop name, [content] (e.g. the table box), the clock, language,
 * notifications, the signed-in account and the lock button. [clock] is read here so a tick
 * recomposes only the header.
 */
@Composable
fun TopHeaderBar(
    clock: () -> String,
    activeStaff: StaffProfile,
    notificationsCount: Int,
    currentLanguage: String,
    invoiceName: String,
    invoiceLogoPath: String?,
    onLanguage: (String) -> Unit,
    onWarning: () -> Unit,
    onLock: () -> Unit,
    onAccount: () -> Unit,
    content: @Composable () -> Unit = {},
) {
    // When the invoice logo path gives no bitmap, the default logo is used instead; the result can
    // still be null, which is why the image below is guarded.
    val logo = rememberLogoBitmap(invoiceLogoPath) ?: LogoLoader.defaultLogo
    var languageMenu by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().height(60.dp).background(PrimaryMaroonDark).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (logo != null) {
            Image(logo, contentDescription = null, modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)))
        }
        Text(invoiceName, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // weight(1f) pushes the clock, the icons and the account chip to the right end; with the
        // default empty content this is just a blank flexible gap.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { content() }
        Text(clock(), color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp, maxLines = 1)
        Box {
            IconButton(onClick = { languageMenu = true }) {
                Icon(Icons.Filled.Language, contentDescription = "Language", tint = Color.White)
            }
            DropdownMenu(expanded = languageMenu, onDismissRequest = { languageMenu = false }) {
                // Each entry pairs a stored key with its native name. The key is what onLanguage
                // receives and what is compared with currentLanguage to bold the active entry, so
                // picking "العربية" passes "Arabic". The menu closes before the callback runs.
                appLanguages.forEach { (key, name) ->
                    DropdownMenuItem(
                        text = { Text(name, fontWeight = if (key == currentLanguage) FontWeight.Bold else null) },
                        onClick = { languageMenu = false; onLanguage(key) },
                    )
                }
            }
        }
        IconButton(onClick = onWarning) {
            // The badge is built from notificationsCount by TopHeaderBarBadgedBoxContent; a press
            // anywhere on the icon button calls onWarning.
            BadgedBox(badge = { TopHeaderBarBadgedBoxContent(notificationsCount) }) {
                Icon(Icons.Filled.Notifications, contentDescription = "Notifications", tint = Color.White)
            }
        }
        // The clip comes before background and clickable, so the fill and the click ripple both
        // keep the 20dp rounded shape; the padding after clickable is part of the tappable area.
        Row(
            modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(PrimaryMaroon).clickable(onClick = onAccount)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.AccountCircle, contentDescription = null, tint = Color.White, modifier = Modifier.size(26.dp))
            Spacer(Modifier.size(6.dp))
            Column {
                Text(activeStaff.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // The role goes through Localization but the name does not: staff names show
                // exactly as stored, while the role label follows the current language.
                Text(Localization.get(activeStaff.role, currentLanguage), color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp, maxLines = 1)
            }
        }
        IconButton(onClick = onLock) {
            Icon(Icons.Filled.Lock, contentDescription = "Lock", tint = Color.White)
        }
    }
}
