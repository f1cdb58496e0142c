package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosViewModel

/** The "Manager / Owner PIN" prompt: shown while an action waits for an owner's or a manager's PIN. */
@Composable
fun ManagerPinDialog(viewModel: PosViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    val why = uiState.managerPinPrompt ?: return
    val lang = uiState.currentLanguage
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    val allow = { if (!viewModel.approveWithPin(pin)) { wrong = true; pin = "" } }
    AlertDialog(
        onDismissRequest = { viewModel.closeManagerPin() },
        title = { Text(Localization.get("Manager / Owner PIN", lang)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.width(360.dp)) {
                Text(Localization.get(why, lang), color = TextSecondary)
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit).take(8); wrong = false },
                    label = { Text(Localization.get("PIN", lang)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { allow() }),
                )
                if (wrong) Text(Localization.get("Wrong PIN", lang), color = Color(0xFFB91C1C), fontSize = 12.sp)
            }
        },
        confirmButton = { Button(onClick = allow) { Text(Localization.get("Allow", lang)) } },
        dismissButton = { TextButton(onClick = { viewModel.closeManagerPin() }) { Text(Localization.get("Cancel", lang)) } },
    )
}
