package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zennero.app.model.Localization
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Settings › Store Expenses: the bills this branch paid (water, electricity, rent), added and deleted. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.StoreExpensesSection(viewModel: PosViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    val lang = uiState.currentLanguage
    val branchId = uiState.branchId
    val expenses = remember(branchId) { mutableStateOf(StoreExpenseStore.load(branchId)) }
    val notificationMsg = remember { mutableStateOf("") }
    var saved by remember(branchId) { mutableStateOf(expenses.value) }
    // Every change of the list is saved, deletes by ExpenseDeleteAction included.
    LaunchedEffect(expenses.value) {
        if (expenses.value !== saved) {
            StoreExpenseStore.save(branchId, expenses.value)
            saved = expenses.value
        }
    }
    var title by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var billRef by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date())) }

    Text(Localization.get("Store Expenses", lang), fontWeight = FontWeight.Bold)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(title, { title = it }, label = { Text(Localization.get("Expense", lang)) }, singleLine = true, modifier = Modifier.width(220.dp))
        OutlinedTextField(amount, { amount = it.filter { c -> c.isDigit() || c == '.' } }, label = { Text(Localization.get("Amount", lang)) }, singleLine = true, modifier = Modifier.width(120.dp))
        OutlinedTextField(billRef, { billRef = it }, label = { Text(Localization.get("Bill Ref", lang)) }, singleLine = true, modifier = Modifier.width(140.dp))
        OutlinedTextField(date, { date = it }, label = { Text(Localization.get("Date", lang)) }, singleLine = true, modifier = Modifier.width(140.dp))
        Button(
            enabled = title.isNotBlank() && (amount.toDoubleOrNull() ?: 0.0) > 0.0,
            onClick = {
                val e = StoreExpenseEntry("exp_${System.currentTimeMillis()}", title.trim(), amount.toDouble(), billRef.trim(), date.trim())
                expenses.value = listOf(e) + expenses.value
                notificationMsg.value = "Expense \"${e.title}\" added"
                title = ""; amount = ""; billRef = ""
            },
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
        ) { Text(Localization.get("Add", lang)) }
    }
    if (notificationMsg.value.isNotBlank()) Text(notificationMsg.value, color = TextSecondary)
    Text("${Localization.get("Total", lang)}: ${money("OMR", expenses.value.sumOf { it.amount })}", fontWeight = FontWeight.Bold, color = GreenDark)
    expenses.value.forEach { exp -> ExpenseCardContent(exp, expenses, notificationMsg) }
}
