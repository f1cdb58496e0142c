/*
 * Renders the bell-sound controls as buttons inside a caller's flow row: one picks a sound, one
 * plays it, and one returns to the default sound while a custom path is set. Clicks only forward
 * to the view model, and what is shown is read from the uiState given at construction, so a new
 * state needs a new instance.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.zennero.app.ui.theme.PrimaryMaroonDark
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

internal class BellSoundCardButtons(
    private val viewModel: PosViewModel,
    private val uiState: PosUiState
) {
    @Composable
    operator fun invoke(rowScope: FlowRowScope) {
        // Only the picker button takes the maroon fill, while Preview shares just the 8 dp corner
        // radius.
        val pickerColors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroonDark)
        val pickerShape = RoundedCornerShape(8.dp)
        Button(
            onClick = { viewModel.chooseBellSound() },
            shape = pickerShape,
            colors = pickerColors
        ) { Text("Choose sound") }
        OutlinedButton(
            onClick = { viewModel.ringBell() },
            shape = RoundedCornerShape(8.dp)
        ) { Text("Preview") }
        // Reverting to the default sound only makes sense once a custom one is set
        if (uiState.bellSoundPath != null) {
            TextButton(onClick = { viewModel.useDefaultBellSound() }) { Text("Default") }
        }
    }
}
