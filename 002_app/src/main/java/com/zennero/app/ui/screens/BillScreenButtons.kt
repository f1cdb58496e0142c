/*
 * Draws one toggle tile per pay button, each taking an equal weighted share of the flow row, and
 * sends every switch change to the view model as that button's visibility.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

@Composable
internal fun FlowRowScope.BillScreenButtons(
    buttons: List<Triple<String, String, ImageVector>>,
    uiState: PosUiState,
    viewModel: PosViewModel
) {
    buttons.forEach { (key, label, icon) ->
        SwitchTile(
            title = label,
            checked = key !in uiState.hiddenPayButtons,
            icon = icon,
            modifier = Modifier.weight(1f),
            onCheckedChange = remember(viewModel, key) {
                { v: Boolean -> viewModel.setPayButtonVisible(key, v) }
            }
        )
    }
}
