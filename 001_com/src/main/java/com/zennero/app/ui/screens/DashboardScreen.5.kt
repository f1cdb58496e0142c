package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * Each helper reads or writes .value of one state holder; a read during composition makes the
 * caller recompose when that value changes.
 */
private fun readLanguage(language: State<String>) = language.value

internal fun readUiState(uiState: State<PosUiState>) = uiState.value

private fun readClock(clock: State<String>) = clock.value

private fun readIsCustomerDialogOpen(isCustomerDialogOpen: MutableState<Boolean>) = isCustomerDialogOpen.value

private fun writeIsCustomerDialogOpen(isCustomerDialogOpen: MutableState<Boolean>, value: Boolean) {
    isCustomerDialogOpen.value = value
}

private fun readIsQuickCustomerOpen(isQuickCustomerOpen: MutableState<Boolean>) = isQuickCustomerOpen.value

private fun writeIsQuickCustomerOpen(isQuickCustomerOpen: MutableState<Boolean>, value: Boolean) {
    isQuickCustomerOpen.value = value
}

private fun readCustomerProfileId(customerProfileId: MutableState<String?>) = customerProfileId.value

private fun writeCustomerProfileId(customerProfileId: MutableState<String?>, value: String?) {
    customerProfileId.value = value
}

private fun readIsTableDialogOpen(isTableDialogOpen: MutableState<Boolean>) = isTableDialogOpen.value

private fun writeIsTableDialogOpen(isTableDialogOpen: MutableState<Boolean>, value: Boolean) {
    isTableDialogOpen.value = value
}

private fun readIsTransferDialogOpen(isTransferDialogOpen: MutableState<Boolean>) = isTransferDialogOpen.value

private fun writeIsTransferDialogOpen(isTransferDialogOpen: MutableState<Boolean>, value: Boolean) {
    isTransferDialogOpen.value = value
}

private fun readIsPendingBillsOpen(isPendingBillsOpen: MutableState<Boolean>) = isPendingBillsOpen.value

private fun writeIsPendingBillsOpen(isPendingBillsOpen: MutableState<Boolean>, value: Boolean) {
    isPendingBillsOpen.value = value
}

private fun readIsShortcutHelpOpen(isShortcutHelpOpen: MutableState<Boolean>) = isShortcutHelpOpen.value

private fun writeIsShortcutHelpOpen(isShortcutHelpOpen: MutableState<Boolean>, value: Boolean) {
    isShortcutHelpOpen.value = value
}

internal fun readTableEntry(tableEntry: MutableState<String>) = tableEntry.value

private fun writeTableEntry(tableEntry: MutableState<String>, value: String) {
    tableEntry.value = value
}

internal fun readSearchFocused(searchFocused: MutableState<Boolean>) = searchFocused.value

private fun writeSearchFocused(searchFocused: MutableState<Boolean>, value: Boolean) {
    searchFocused.value = value
}

private fun readBillFieldFocused(billFieldFocused: MutableState<Boolean>) = billFieldFocused.value

private fun writeBillFieldFocused(billFieldFocused: MutableState<Boolean>, value: Boolean) {
    billFieldFocused.value = value
}

private fun readCustomerFieldFocused(customerFieldFocused: MutableState<Boolean>) = customerFieldFocused.value

private fun writeCustomerFieldFocused(customerFieldFocused: MutableState<Boolean>, value: Boolean) {
    customerFieldFocused.value = value
}

internal fun readSwallowEnterUp(swallowEnterUp: MutableState<Boolean>) = swallowEnterUp.value

internal fun writeSwallowEnterUp(swallowEnterUp: MutableState<Boolean>, value: Boolean) {
    swallowEnterUp.value = value
}

private fun openTableFromEntry(
    viewModel: PosViewModel,
    tableEntry: MutableState<String>,
    uiState: State<PosUiState>
) {
    val number = readTableEntry(tableEntry).toIntOrNull()
    // The entry is cleared before the parse result is checked, so a rejected entry is discarded
    // too and each attempt starts empty.
    writeTableEntry(tableEntry, "")
    // Empty, non-numeric or out-of-range input gives null and ends here without any message.
    if (number == null) return
    // Match by configured table number, else by the digits in the table name (e.g. "Table 32" → 32)
    val match = readUiState(uiState).myTables.firstOrNull { it.number == number }
        ?: readUiState(uiState).myTables.firstOrNull {
            // All digits in the name are joined before parsing, so "T1 Floor 2" reads as 12 and
            // "Table 032" as 32; a name with no digits, or too many for an Int, never matches.
            it.name.filter { c -> c.isDigit() }.toIntOrNull() == number
        }
    // A configured-number match always wins over a name match; among several equal matches the
    // first in myTables is taken.
    if (match != null) viewModel.selectTable(match)
    else viewModel.showSnackBar("Table $number not found")
}
