/*
 * Renders the action icons of a phone order screen's top app bar inside the caller's Row. Two
 * caller-owned flags, showCart and showPrinters, choose between the full action set and a single
 * close button. The printers and close buttons write those same flags, so the caller's panels and
 * this bar switch together. Other actions call into PosViewModel.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zennero.app.model.NavTab
import com.zennero.app.ui.components.CallWaiterButton
import com.zennero.app.ui.components.ThemePickerButton
import com.zennero.app.ui.components.SupportIconButton
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

@Composable
internal fun RowScope.MobileOrderTopAppBarContent(
    viewModel: PosViewModel,
    phoneTabs: List<NavTab>,
    showCart: MutableState<Boolean>,
    showPrinters: MutableState<Boolean>,
    uiState: androidx.compose.runtime.State<PosUiState>
) {
    // While the cart or printer panel is open, only a close button is shown.
    if (!showCart.value && !showPrinters.value) {
        // Keyed on viewModel, so the same click lambda is reused across recompositions until a
        // different view model is passed.
        val openAccount = remember(viewModel) {
            { viewModel.openMyAccount(true) }
        }
        IconButton(
            onClick = openAccount,
            modifier = Modifier.size(40.dp),
            content = { Icon(Icons.Filled.AccountCircle, contentDescription = "Account", tint = Color.White) }
        )
        // Reading uiState.value here subscribes this composable to state changes, so the button is
        // recomposed with each new PosUiState.
        CallWaiterButton(uiState.value, viewModel)
        ThemePickerButton()
        SupportIconButton()

        // This is held inside the open-bar branch, so the flag is discarded whenever a panel
        // opens, and the menu starts closed when the bar returns.
        val languageMenu = remember { mutableStateOf(false) }
        // The Box gives the dropdown an anchor at the language icon's position.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = { languageMenu.value = true },
                modifier = Modifier.size(40.dp),
                content = { Icon(Icons.Filled.Language, contentDescription = "Language", tint = Color.White) }
            )
            // The menu content gets the same languageMenu holder, so it can read or change the
            // expanded flag.
            DropdownMenu(
                expanded = languageMenu.value,
                onDismissRequest = { languageMenu.value = false },
                content = MobileOrderLanguageMenuContent(viewModel, uiState, languageMenu)
            )
        }

        // For example, if phoneTabs holds SETTINGS, no printer button appears here.
        if (!phoneTabs.contains(NavTab.SETTINGS)) {
            // Remembered without keys, so the lambda keeps the showPrinters holder from this
            // branch's first composition.
            val openPrinters = remember {
                { showPrinters.value = true }
            }
            IconButton(
                onClick = openPrinters,
                content = { Icon(Icons.Filled.Print, contentDescription = "Printers", tint = Color.White) }
            )
        }

        val lockTerminal = remember(viewModel) {
            { viewModel.lockTerminal() }
        }
        IconButton(
            onClick = lockTerminal,
            modifier = Modifier.size(40.dp),
            content = { Icon(Icons.Filled.Lock, contentDescription = "Lock", tint = Color.White) }
        )
    } else {
        // Clears both flags at once, so the full bar returns whether the cart, the printers or
        // both were open.
        val openCartOrPrinters = remember {
            {
                showCart.value = false
                showPrinters.value = false
            }
        }
        IconButton(
            onClick = openCartOrPrinters,
            content = { Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White) }
        )
    }
}
