package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import com.zennero.app.model.NavTab
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

// Dashboard keyboard handling: function-key shortcuts, numpad cart edits, category stepping,
// table-number entry and type-to-search. Returns true when the key event is consumed.
// While the bill or customer field has focus, only keys in shortcutFunctionKeys are handled.
internal fun handleShortcut(
    anyDialogOpen: Boolean,
    viewModel: PosViewModel,
    uiState: State<PosUiState>,
    billFieldFocused: MutableState<Boolean>,
    customerFieldFocused: MutableState<Boolean>,
    tableEntry: MutableState<String>,
    isCustomerDialogOpen: MutableState<Boolean>,
    isShortcutHelpOpen: MutableState<Boolean>,
    searchFocused: MutableState<Boolean>,
    swallowEnterUp: MutableState<Boolean>,
    searchFocus: FocusRequester,
    event: KeyEvent
): Boolean {
    if (event.type != KeyEventType.KeyDown) return false
    val state = currentState(uiState)
    if (state.activeTab != NavTab.DASHBOARD || anyDialogOpen) return false
    if (isBillFieldFocused(billFieldFocused) || isCustomerFieldFocused(customerFieldFocused)) {
        // In the bill or customer field, other keys go to the field and any pending table entry is
        // discarded.
        if (event.key !in shortcutFunctionKeys) {
            setTableEntry(tableEntry, "")
            return false
        }
    }

    when (event.key) {
        // A hidden pay button still consumes its key, so the key does nothing and does not fall
        // through to later handling.
        Key.F1 -> { if ("kot" !in state.hiddenPayButtons) viewModel.createActiveKotOrder(); return true }
        Key.F2 -> { if ("cash" !in state.hiddenPayButtons) viewModel.quickCashPayment(); return true }
        Key.F3 -> { if ("cashnobill" !in state.hiddenPayButtons) viewModel.quickCashPaymentNoBill(); return true }
        Key.F4 -> { if ("card" !in state.hiddenPayButtons) viewModel.quickCardPayment(); return true }
        Key.F5 -> { if ("online" !in state.hiddenPayButtons) viewModel.quickOnlinePayment(); return true }
        Key.F6 -> { if ("drawer" !in state.hiddenPayButtons) viewModel.openCashDrawer(); return true }
        Key.F8 -> { viewModel.holdCurrentOrder(); return true }
        Key.F9 -> { viewModel.openDiscountDialog(); return true }
        Key.F11 -> { if ("bill" !in state.hiddenPayButtons) viewModel.printCheckBill(); return true }
        // When the due payment returns false, the customer dialog opens instead.
        Key.F10 -> { if ("due" !in state.hiddenPayButtons && !viewModel.quickDuePayment()) setCustomerDialogOpen(isCustomerDialogOpen, true); return true }
        Key.F12 -> { setShortcutHelpOpen(isShortcutHelpOpen, true); return true }
        Key.NumPadAdd -> { state.activeCart.lastOrNull()?.let { viewModel.updateCartQuantity(it, 1) }; return true }
        Key.NumPadSubtract -> { viewModel.clearActiveCart(); return true }
        Key.DirectionLeft, Key.DirectionRight -> {
            // In a focused, non-empty search, the arrows stay with the text field. Otherwise Right
            // steps the category by +1 and Left by -1.
            if (isSearchFocused(searchFocused) && state.searchQuery.isNotEmpty()) return false
            viewModel.stepCategory(if (event.key == Key.DirectionRight) 1 else -1)
            return true
        }
    }
    // Function keys above fire regardless of modifiers. Modifier combos are not handled past this
    // point.
    if (event.isCtrlPressed || event.isAltPressed || event.isMetaPressed) return false
    // Enter, Backspace and Escape act on the table entry only while it is non-empty.
    if (tableEntryValue(tableEntry).isNotEmpty()) {
        when (event.key) {
            Key.Enter, Key.NumPadEnter -> {
                openTableFromEntry(viewModel, tableEntry, uiState)
                // Only key-down events reach this handler, so this records that the matching Enter
                // key-up should be held back.
                setSwallowEnterUp(swallowEnterUp, true)
                return true
            }
            Key.Backspace -> {
                setTableEntry(tableEntry, tableEntryValue(tableEntry).dropLast(1))
                return true
            }
            Key.Escape -> {
                setTableEntry(tableEntry, "")
                return true
            }
        }
    }
    val ch = event.utf16CodePoint.toChar()
    // Digits go to table entry unless search is focused with a non-empty query. Once an entry has
    // started, digits always append.
    if (ch in '0'..'9' && (
            tableEntryValue(tableEntry).isNotEmpty() ||
            !isSearchFocused(searchFocused) ||
            state.searchQuery.isEmpty()
        )
    ) {
        // Caps entry at 6 digits. With "123456", a further '7' is consumed but dropped.
        if (tableEntryValue(tableEntry).length < 6) setTableEntry(tableEntry, tableEntryValue(tableEntry) + ch)
        return true
    }
    if (isSearchFocused(searchFocused)) return false
    val lastItem = state.activeCart.lastOrNull()
    return when {
        ch.isLetter() -> {
            viewModel.setSearchQuery(state.searchQuery + ch)
            // requestFocus can throw if the requester is not attached yet.
            runCatching { searchFocus.requestFocus() }
            true
        }
        ch == '+' || event.key == Key.NumPadAdd -> {
            lastItem?.let { viewModel.updateCartQuantity(it, 1) }
            true
        }
        ch == '-' || event.key == Key.NumPadSubtract -> {
            lastItem?.let { viewModel.updateCartQuantity(it, -1) }
            true
        }
        event.key == Key.Delete -> {
            lastItem?.let { viewModel.removeFromCart(it) }
            true
        }
        event.key == Key.Escape && state.searchQuery.isNotEmpty() -> {
            viewModel.setSearchQuery("")
            true
        }
        else -> false
    }
}
