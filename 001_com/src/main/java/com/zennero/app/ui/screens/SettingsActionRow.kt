/*
 * A composable row of two buttons whose only effect is to set a caller-owned MutableState flag to
 * true, one for Cash In and one for Cash Out. Nothing here sets either flag back to false, so
 * showing and closing the dialogs is left to the code that owns and reads these states.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zennero.app.ui.theme.PrimaryMaroon

// Cash In / Cash Out buttons that open their dialogs.
@Composable
fun SettingsActionRow(
    modifier: Modifier,
    isCashInDialogOpen: androidx.compose.runtime.MutableState<Boolean>,
    isWithdrawDialogOpen: androidx.compose.runtime.MutableState<Boolean>
) {
    // The caller's modifier is applied to the row itself, not to the buttons; the children are
    // top-aligned with 8 dp between them.
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Cash In
        Button(onClick = { isCashInDialogOpen.value = true }, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A))) { SmallSettingsBtnText("Cash In", isEnabled = false) }
        // Cash Out
        Button(onClick = { isWithdrawDialogOpen.value = true }, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)) { SmallSettingsBtnText("Cash Out", isEnabled = false) }
    }
}
