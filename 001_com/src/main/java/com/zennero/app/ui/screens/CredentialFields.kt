/*
 * Renders a manager-password field with a show/hide toggle and a tax registration number field,
 * both writing into caller-owned state holders. The password's masking is chosen from
 * isPasswordVisible, and PasswordVisibilityToggle flips that same holder. So a click on the
 * trailing icon recomposes this field with the other visual transformation.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.zennero.app.ui.theme.PrimaryMaroon

/**
 * Manager password and tax/reg number.
 *
 * RESPONSIBILITY: Password with visibility toggle, tax reg number field.
 */
internal class CredentialFields(
    private val managerPassword: MutableState<String>,
    private val taxRegNumber: MutableState<String>,
    private val isPasswordVisible: MutableState<Boolean>,
) {
    /**
     * The caller's modifier is applied to both fields, so any size or weight it carries is shared
     * by the password and tax inputs.
     */
    @Composable
    operator fun invoke(modifier: Modifier) {
        OutlinedTextField(
            value = managerPassword.value,
            onValueChange = remember(managerPassword) {
                { new: String -> managerPassword.value = new }
            },
            modifier = modifier,
            label = { Text("Manager Password") },
            trailingIcon = { PasswordVisibilityToggle(isPasswordVisible)() },
            visualTransformation = if (isPasswordVisible.value) {
                // When visible, the password is drawn exactly as typed.
                VisualTransformation.None
            } else {
                // When hidden, each character is displayed as a mask while the stored value stays
                // unchanged.
                PasswordVisualTransformation()
            },
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = PrimaryMaroon,
            ),
        )
        // Unlike the password, this field has no trailing icon or masking and accepts any string.
        OutlinedTextField(
            value = taxRegNumber.value,
            onValueChange = remember(taxRegNumber) {
                { new: String -> taxRegNumber.value = new }
            },
            modifier = modifier,
            label = { Text("Tax Reg. No.") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = PrimaryMaroon,
            ),
        )
    }
}
