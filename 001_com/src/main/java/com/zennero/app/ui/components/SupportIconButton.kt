package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zennero.app.data.FirebaseManager
import com.zennero.app.model.Localization

/** Top-bar support button: shows the platform's support number, asked for each time it opens. */
@Composable
fun SupportIconButton() {
    val lang = LocalAppLanguage.current
    var open by remember { mutableStateOf(false) }
    // null while asking; blank when the platform has none or could not be reached.
    var phone by remember { mutableStateOf<String?>(null) }
    Box {
        IconButton(
            onClick = {
                open = true
                phone = null
                FirebaseManager.fetchSupportPhone { phone = it.orEmpty() }
            },
            modifier = Modifier.size(40.dp),
        ) {
            Icon(Icons.Filled.SupportAgent, contentDescription = "Support", tint = Color.White)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            val number = phone
            DropdownMenuItem(
                text = {
                    when {
                        number == null -> Text(Localization.get("Loading...", lang))
                        number.isBlank() -> Text(Localization.get("No support number", lang))
                        else -> Text(Localization.get("Support", lang) + ": " + number, fontWeight = FontWeight.Bold)
                    }
                },
                onClick = { open = false },
            )
        }
    }
}
