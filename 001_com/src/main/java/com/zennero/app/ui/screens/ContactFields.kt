package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Contact and credential input fields.
 *
 * RESPONSIBILITY: Renders form fields; all values passed in and updated through the given state holders.
 */
internal class ContactFields(
    private val contactPhone: MutableState<String>,
    private val emailAddress: MutableState<String>,
    private val managerPassword: MutableState<String>,
    private val taxRegNumber: MutableState<String>,
    private val isPasswordVisible: MutableState<Boolean>,
) {
    /**
     * Draws two rows: phone and email, then password and tax number. Each row's modifier is shared
     * by both fields in it.
     */
    @Composable
    operator fun invoke(profileSection: ColumnScope) {
        FieldPair { fm -> ContactFieldPairContent(contactPhone, emailAddress)(fm) }
        FieldPair { fm -> CredentialFields(managerPassword, taxRegNumber, isPasswordVisible)(fm) }
    }
}
