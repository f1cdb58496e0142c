/*
 * Renders full-width outlined text inputs for an address and a footer note, each reading from and
 * writing to a caller-owned string state holder, so every keystroke lands directly in the caller's
 * state.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zennero.app.ui.theme.PrimaryMaroon

/**
 * Address and footer text fields.
 *
 * RESPONSIBILITY: Address and footer note inputs.
 */
internal class AddressFields(
    private val addressText: MutableState<String>,
    private val footerNote: MutableState<String>,
) {
    /**
     * Both fields are emitted in order, address first; reading each holder's value here makes the
     * fields recompose whenever that state changes.
     */
    @Composable
    operator fun invoke(profileSection: ColumnScope) {
        // The change lambda is remembered keyed on the holder, so it is rebuilt only when a
        // different MutableState instance is passed in.
        OutlinedTextField(
            value = addressText.value,
            onValueChange = remember(addressText) {
                { new: String -> addressText.value = new }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Address") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = PrimaryMaroon,
            ),
        )
        // Each edit replaces the whole footer string, with no trimming or length limit.
        OutlinedTextField(
            value = footerNote.value,
            onValueChange = remember(footerNote) {
                { new: String -> footerNote.value = new }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Footer Note") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = PrimaryMaroon,
            ),
        )
    }
}
