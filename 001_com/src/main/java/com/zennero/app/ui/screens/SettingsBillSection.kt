package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Money
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel

/** Bill-screen pay buttons by their key in hiddenPayButtons: (key, label, icon). */
private val payButtons = listOf(
    Triple("kot", "KOT", Icons.Default.Restaurant),
    Triple("cash", "Cash + Bill", Icons.Default.Money),
    Triple("cashnobill", "Cash, No Bill", Icons.Default.MoneyOff),
    Triple("card", "Card Pay", Icons.Default.CreditCard),
    Triple("online", "Online Pay", Icons.Default.Payments),
    Triple("due", "Credit (Due)", Icons.Default.AccountBalanceWallet),
    Triple("bill", "Check Bill", Icons.Default.Receipt),
    Triple("drawer", "Open Drawer", Icons.Default.PointOfSale),
    Triple("customer", "Customer", Icons.Default.Person),
    Triple("nextbill", "Next Bill", Icons.Default.SkipNext),
    Triple("pending", "Pending Bills", Icons.Default.HourglassTop),
    Triple("clearbill", "Clear Bill", Icons.Default.DeleteSweep),
)

/** Tabs that can ask for a PIN before they open, by their key in pinOff. */
private val pinButtons = listOf(
    Triple("orders", "Pending Orders", Icons.Default.ListAlt),
    Triple("reports", "Reports", Icons.Default.Assessment),
    Triple("inventory", "Inventory", Icons.Default.Inventory2),
    Triple("offers", "Offers", Icons.Default.LocalOffer),
    Triple("settings", "Settings", Icons.Default.Settings),
)

/** Bill Screen & Buttons: tables, printing, quick notes, pay buttons shown and PIN per button. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.BillScreenSection(viewModel: PosViewModel) {
    val uiState = viewModel.uiState.collectAsState().value
    val rowArrangement = Arrangement.spacedBy(10.dp)
    SectionTitle("Bill Screen & Buttons")
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = rowArrangement, verticalArrangement = rowArrangement) {
        BillScreenPanelTables(uiState, viewModel)(this)
        BillScreenPanelPrintOptions(uiState, viewModel)(this)
    }
    Text("Buttons on the bill", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = PrimaryMaroon)
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = rowArrangement, verticalArrangement = rowArrangement) {
        BillScreenButtons(payButtons, uiState, viewModel)
    }
    Text("Ask for the PIN", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = PrimaryMaroon)
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = rowArrangement, verticalArrangement = rowArrangement) {
        BillScreenPanelPinRows(pinButtons, uiState, viewModel)(this)
    }
    Text("Quick kitchen notes (one per line)", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = PrimaryMaroon)
    val notes = remember(uiState.quickNotes) { mutableStateOf(uiState.quickNotes.joinToString("\n")) }
    OutlinedTextField(
        value = notes.value,
        onValueChange = { notes.value = it },
        modifier = Modifier.fillMaxWidth(),
        minLines = 3,
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon),
    )
    Button(
        onClick = { viewModel.setQuickNotes(notes.value.lines()) },
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
    ) { Text("Save Notes", fontWeight = FontWeight.Bold) }
}

/** WhatsApp: the boss's number for purchase orders and whether their PDF is sent by itself. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.WhatsAppSection(viewModel: PosViewModel) {
    val uiState = viewModel.uiState.collectAsState()
    SectionTitle("WhatsApp")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsFlowRowContent(viewModel, uiState)
    }
}
