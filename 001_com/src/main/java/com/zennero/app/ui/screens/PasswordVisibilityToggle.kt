/*
 * Renders an icon button that inverts the shared password-visibility flag and draws
 * PasswordVisibilityIcon for its current state.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Toggles password visibility.
 *
 * RESPONSIBILITY: Single icon button for show/hide password.
 */
internal class PasswordVisibilityToggle(
    private val isPasswordVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered without keys, so it keeps the holder from the first
        // composition and negates whatever value that holder has at click time.
        IconButton(
            onClick = remember {
                { isPasswordVisible.value = !isPasswordVisible.value }
            },
            content = { PasswordVisibilityIcon(isPasswordVisible)() },
        )
    }
}
