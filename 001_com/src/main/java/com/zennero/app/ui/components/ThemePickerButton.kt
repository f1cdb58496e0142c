/*
 * A palette icon opens a dropdown menu anchored to it. The menu holds the accent swatches drawn by
 * ThemePickerFlowRowContent and a dark-mode row. Both read and change the shared AppLook object,
 * so a choice made here shows wherever AppLook is read. Whether the menu is open is local
 * remembered state: the icon sets it and dismissing the menu clears it, while picking a swatch or
 * toggling dark mode leaves the menu open.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zennero.app.model.Localization
import com.zennero.app.ui.theme.AppLook

/** Top-bar palette button: the accent swatches and dark mode, as in Settings' theme section. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ThemePickerButton() {
    val lang = LocalAppLanguage.current
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }, modifier = Modifier.size(40.dp)) {
            Icon(Icons.Filled.Palette, contentDescription = "Theme", tint = Color.White)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            FlowRow(
                Modifier.width(260.dp).padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ThemePickerFlowRowContent(AppLook)
            }
            // The switch and the row both go through AppLook.choose. The switch passes its new
            // checked value, while a click elsewhere on the row passes the opposite of the current
            // AppLook.dark, so either way the result is the same state.
            DropdownMenuItem(
                text = { Text(Localization.get("Dark mode", lang)) },
                leadingIcon = { Icon(Icons.Filled.DarkMode, contentDescription = null) },
                trailingIcon = { Switch(checked = AppLook.dark, onCheckedChange = { AppLook.choose(night = it) }) },
                onClick = { AppLook.choose(night = !AppLook.dark) },
            )
        }
    }
}
