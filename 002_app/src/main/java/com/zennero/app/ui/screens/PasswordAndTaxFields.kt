/*
 * Draws two outlined text fields that write straight back into caller-owned states: a manager
 * password and an optional tax registration number. The password field's masking follows a shared
 * visibility flag. Both fields use the modifier the caller passes in, so they share its sizing.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

import androidx.compose.material3.MaterialTheme
import com.zennero.app.ui.theme.PrimaryMaroon

internal class PasswordAndTaxFields(
    private val managerPassword: MutableState<String>,
    private val taxRegNumber: MutableState<String>,
    private val isPasswordVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(fm: Modifier) {
        val passwordValue = managerPassword.value
        // When the flag is false, PasswordVisualTransformation masks each character on screen
        // only; the value stored in managerPassword is the same either way.
        val passwordVisualTransformation: VisualTransformation =
            if (isPasswordVisible.value) {
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            }
        OutlinedTextField(
            value = passwordValue,
            onValueChange = remember(managerPassword) { { v -> managerPassword.value = v } },
            modifier = fm,
            label = { Text("Manager password", color = MaterialTheme.colorScheme.onSurfaceVariant) },
            visualTransformation = passwordVisualTransformation,
            trailingIcon = { PasswordVisibilityToggle(isPasswordVisible)() },
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon),
        )
        OutlinedTextField(
            value = taxRegNumber.value,
            onValueChange = remember(taxRegNumber) { { v -> taxRegNumber.value = v } },
            modifier = fm,
            label = { Text("VAT / GST Reg Number (optional)", color = MaterialTheme.colorScheme.onSurfaceVariant) },
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon),
        )
    }
}
