/*
 * Renders an icon button that flips the shared visibility state on each tap; the icon is drawn
 * from that same state, so it always matches the field.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Trailing icon of the manager password field; flips whether the password is shown in plain text.
internal class PasswordVisibilityToggle(
    private val isPasswordVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Remembered with no keys, so the click lambda stays bound to the state object from the
        // first composition.
        val iconClick =
            remember {
                { isPasswordVisible.value = !isPasswordVisible.value }
            }
        IconButton(onClick = iconClick) {
            PasswordVisibilityIcon(isPasswordVisible)()
        }
    }
}
