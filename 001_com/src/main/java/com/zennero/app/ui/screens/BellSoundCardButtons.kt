/*
 * Lays out the bell sound card's actions in a flow row, each forwarding straight to the view
 * model: picking a WAV file, test-playing the bell and, only while a custom sound path is set,
 * going back to the default sound.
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

/** Bell sound card: choose, test and reset buttons. */
@Composable
fun FlowRowScope.BellSoundCardButtons(viewModel: PosViewModel, uiState: PosUiState) {
    // This primary button is the only one given an explicit container colour and shape style.
    Button(
        onClick = { viewModel.chooseBellSound() },
        colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroonDark),
        shape = RoundedCornerShape(8.dp)
    ) { Text("Choose WAV") }
    /** Bell sound card: Test play. */
    OutlinedButton(
        onClick = { viewModel.ringBell() },
        shape = RoundedCornerShape(8.dp)
    ) { Text("Test play") }
    // With a null path there is nothing to reset, so the reset button stays hidden until the state
    // carries a path.
    if (uiState.bellSoundPath != null) {
        /** Bell sound card: Use default. */
        TextButton(onClick = { viewModel.useDefaultBellSound() }) { Text("Use default") }
    }
}
