/*
 * Adds two full-width outlined text fields to the surrounding column, one for the address and one
 * for a receipt footer note. Each field reads from and writes straight into its own caller-owned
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

import androidx.compose.material3.MaterialTheme
import com.zennero.app.ui.theme.PrimaryMaroon

internal class AddressAndFooterFields(
    private val addressText: MutableState<String>,
    private val footerNote: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        OutlinedTextField(
            value = addressText.value,
            onValueChange = remember(addressText) { { v -> addressText.value = v } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Address", color = MaterialTheme.colorScheme.onSurfaceVariant) },
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon),
        )
        OutlinedTextField(
            value = footerNote.value,
            onValueChange = remember(footerNote) { { v -> footerNote.value = v } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Receipt Footer Note", color = MaterialTheme.colorScheme.onSurfaceVariant) },
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon),
        )
    }
}
