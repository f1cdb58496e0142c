/*
 * Renders two settings controls inside a `FlowRow`: a text field for the boss WhatsApp number and
 * a checkbox row for auto-sending the purchase PDF. Both controls read their values from the
 * `PosUiState` held in the passed `State`. They change values only through `PosViewModel` setters,
 * so the UI shows an edit only after the view model updates that state.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.LocalScreenInfo
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * Boss WhatsApp number and the auto-send toggle, shown inside a `FlowRow`
 * of the settings screen.
 */
@Composable
fun FlowRowScope.SettingsFlowRowContent(
    viewModel: PosViewModel,
    uiStateDelegate: State<PosUiState>,
) {
    // Reading through the delegate inside the composable makes it recompose when the state
    // changes; the click lambda below also reads the current value at tap time.
    val uiState by uiStateDelegate
    // The field is controlled: typed text shows only once `setBossWhatsapp` updates
    // `bossWhatsapp`. On phones it fills the width; elsewhere it is capped at 300 dp.
    OutlinedTextField(
                        value = uiState.bossWhatsapp,
                        onValueChange = { viewModel.setBossWhatsapp(it) },
                        label = { Text("Boss WhatsApp Number (with country code)") },
                        modifier = if (LocalScreenInfo.current.isPhone) Modifier.fillMaxWidth() else Modifier.widthIn(max = 300.dp).fillMaxWidth(),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon)
                    )
                    // Clipping before `clickable` keeps the ripple inside the rounded corners.
                    // Tapping anywhere negates the current flag, e.g. false becomes
                    // `setAutoSendPurchasePdf(true)`.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { viewModel.setAutoSendPurchasePdf(!uiState.autoSendPurchasePdf) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The checkbox passes its new value straight to the same setter, so both
                        // tap paths agree.
                        Checkbox(
                            checked = uiState.autoSendPurchasePdf,
                            onCheckedChange = { viewModel.setAutoSendPurchasePdf(it) },
                            colors = CheckboxDefaults.colors(checkedColor = PrimaryMaroon)
                        )
                        Column {
                            Text("Send automatically", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Text("Attaches the PDF and presses Send in WhatsApp for you", color = Color.Gray, fontSize = 11.sp)
                        }
                    }
}
