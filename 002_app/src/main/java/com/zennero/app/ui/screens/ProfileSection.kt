/*
 * Places the profile inputs in the surrounding column as two FieldPair groups: contact phone and
 * email first, then password and tax number. Each group's modifier is passed on to its fields. The
 * section only forwards the states it was given.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProfileSection(
    private val contactPhone: MutableState<String>,
    private val emailAddress: MutableState<String>,
    private val managerPassword: MutableState<String>,
    private val taxRegNumber: MutableState<String>,
    private val isPasswordVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        FieldPair { fm ->
            ContactFields(contactPhone, emailAddress)(fm)
        }
        FieldPair { fm ->
            PasswordAndTaxFields(managerPassword, taxRegNumber, isPasswordVisible)(fm)
        }
    }
}
