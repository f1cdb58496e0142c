/*
 * Renders the security and cashier settings card as one vertical group of toggles, using state
 * from two sources. The discount-PIN and void-approval flags are MutableState values handed in by
 * the caller and written directly. The WhatsApp options are read from the view model's uiState and
 * changed only through PosViewModel setters, so they redraw when that state changes. The auto-send
 * checkbox and country-code field are composed only while WhatsApp sharing is on.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Discount
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * Holds the state handles the card needs; the operator invoke lets an instance be called like a
 * composable function.
 */
@Suppress("FunctionName")
internal class SecurityCashierSettingsContent(
    private val viewModel: PosViewModel,
    private val uiState: State<PosUiState>,
    private val pinForDiscount: MutableState<Boolean>,
    private val managerApprovalForVoid: MutableState<Boolean>
) {
    /**
     * Everything is drawn inside a padded Column, with 14dp between rows.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            Text("Security & Cashier Restrictions", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            HorizontalDivider(color = BorderLight)
            // These two flags live only in the caller-supplied MutableState; no view model call is
            // made for them here.
            IconSwitchRow(Icons.Default.Discount, "Manager PIN for discounts", "4-digit PIN before a custom discount", pinForDiscount.value) { pinForDiscount.value = it }
            IconSwitchRow(Icons.Default.DeleteSweep, "Manager approval to void", "No item deletion after KOT is sent", managerApprovalForVoid.value) { managerApprovalForVoid.value = it }

            // WhatsApp bill sharing; the auto-send option and country code only show while it is on
            HorizontalDivider(color = BorderLight)
            IconSwitchRow(Icons.Default.Chat, "WhatsApp bill sharing", "Ask the customer's number after payment and open WhatsApp with the bill", uiState.value.whatsappBillEnabled) { viewModel.setWhatsappBillEnabled(it) }
            // When sharing is off, the checkbox and country field are not composed, but their
            // values stay in uiState unchanged.
            if (uiState.value.whatsappBillEnabled) {
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                        viewModel.setAutoSendPurchasePdf(!uiState.value.autoSendPurchasePdf)
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(checked = uiState.value.autoSendPurchasePdf, onCheckedChange = { viewModel.setAutoSendPurchasePdf(it) }, colors = CheckboxDefaults.colors(checkedColor = PrimaryMaroon))
                    Column {
                        Text("Send automatically", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text("Attaches the PDF and presses Send in WhatsApp for you", color = Color.Gray, fontSize = 11.sp)
                    }
                }
                // The field always shows uiState.whatsappCountryCode, so typed text appears only
                // once the view model's state holds it; no format check is done here.
                OutlinedTextField(value = uiState.value.whatsappCountryCode, onValueChange = { viewModel.setWhatsappCountryCode(it) }, modifier = Modifier.width(320.dp), label = { Text("Default country code (e.g. +91)") }, singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon))
            }
        }
    }
}
