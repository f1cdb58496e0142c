package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosViewModel

/** My Account popup: who is signed in, a new PIN, the PIN-on-start switch and Lock. Shown while `myAccountOpen`. */
@Composable
fun MyAccountDialog(viewModel: PosViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    if (!uiState.myAccountOpen) return
    val lang = uiState.currentLanguage
    var newPin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { viewModel.openMyAccount(false) },
        title = { Text(Localization.get("My Account", lang)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.width(380.dp)) {
                Text(uiState.activeStaff.name, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text("${Localization.get(uiState.activeStaff.role, lang)} · ${uiState.activeStaff.branch}", color = TextSecondary, fontSize = 13.sp)
                if (uiState.savedEmail.isNotBlank()) Text(uiState.savedEmail, color = TextSecondary, fontSize = 13.sp)
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = newPin,
                        onValueChange = { newPin = it.filter(Char::isDigit).take(8); error = null },
                        label = { Text(Localization.get("New PIN", lang)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.width(200.dp),
                    )
                    Button(onClick = {
                        if (viewModel.changePin(newPin)) newPin = "" else error = "The PIN takes at least 4 digits"
                    }) { Text(Localization.get("Change PIN", lang)) }
                }
                error?.let { Text(Localization.get(it, lang), color = Color(0xFFB91C1C), fontSize = 12.sp) }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text(Localization.get("Ask for the PIN when the app starts", lang), modifier = Modifier.weight(1f))
                    Switch(checked = uiState.pinOnStart, onCheckedChange = { viewModel.setPinOnStart(it) })
                }
            }
        },
        confirmButton = { TextButton(onClick = { viewModel.openMyAccount(false) }) { Text(Localization.get("Close", lang)) } },
        dismissButton = { TextButton(onClick = { viewModel.lockTerminal() }) { Text(Localization.get("Lock now", lang)) } },
    )
}
