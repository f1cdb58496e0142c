package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zennero.app.model.Localization
import com.zennero.app.ui.components.LocalAppLanguage
import com.zennero.app.ui.components.Text
import com.zennero.app.viewmodel.PosViewModel
import java.util.Locale

/** Notes and coins counted into a cash slip. */
private val denominations = listOf(50.0, 20.0, 10.0, 5.0, 1.0, 0.5, 0.1)

/** Cash In / Cash Out buttons in the cash drawer card's title row. */
@Composable
fun CashHistoryTitleAction(isCashInDialogOpen: MutableState<Boolean>, isWithdrawDialogOpen: MutableState<Boolean>) {
    SettingsActionRow(Modifier, isCashInDialogOpen, isWithdrawDialogOpen)
}

/** Settings › Cash Drawer: cash in and out with their slips, the history and the day reports. */
@Composable
fun ColumnScope.CashDrawerSection(viewModel: PosViewModel) {
    val uiState = viewModel.uiState.collectAsState()
    val cashIn = remember { mutableStateOf(false) }
    val withdraw = remember { mutableStateOf(false) }
    val card = remember(viewModel) { CashHistoryCardContent(viewModel, cashIn, withdraw, uiState) }
    card(this)
    if (cashIn.value) CashMoveDialog("Add Cash to Drawer", { cashIn.value = false }) { a, n, b -> viewModel.addCashIn(a, n, b) }
    if (withdraw.value) CashMoveDialog("Cash Out", { withdraw.value = false }) { a, n, b -> viewModel.withdrawCash(a, n, b) }
}

/**
 * The amount (typed, or counted in notes and coins) and a note of one cash movement. The counted
 * notes go onto the slip as "2 x 5.000, 10 x 0.100".
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CashMoveDialog(title: String, onDismiss: () -> Unit, onConfirm: (Double, String, String) -> Unit) {
    val lang = LocalAppLanguage.current
    var typed by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    val counts = remember { mutableStateMapOf<Double, String>() }
    val counted = denominations.mapNotNull { d -> counts[d]?.toIntOrNull()?.takeIf { it > 0 }?.let { d to it } }
    val amount = if (counted.isEmpty()) typed.toDoubleOrNull() ?: 0.0 else counted.sumOf { it.first * it.second }
    val breakdown = counted.joinToString(", ") { (d, n) -> "$n x ${"%.3f".format(Locale.ENGLISH, d)}" }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(Localization.get(title, lang)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    if (counted.isEmpty()) typed else "%.3f".format(Locale.ENGLISH, amount),
                    { typed = it.filter { c -> c.isDigit() || c == '.' } },
                    label = { Text(Localization.get("Amount", lang)) },
                    enabled = counted.isEmpty(),
                    singleLine = true,
                )
                OutlinedTextField(note, { note = it }, label = { Text(Localization.get("Note", lang)) }, singleLine = true)
                Text(Localization.get("Notes & coins (optional)", lang), fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    denominations.forEach { d ->
                        OutlinedTextField(
                            counts[d].orEmpty(),
                            { counts[d] = it.filter(Char::isDigit).take(4) },
                            label = { Text(pctText(d)) },
                            singleLine = true,
                            modifier = Modifier.width(86.dp),
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = amount > 0.0, onClick = { onConfirm(amount, note.trim(), breakdown); onDismiss() }) { Text(T.current().OK) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(T.current().tCancel) } },
    )
}
