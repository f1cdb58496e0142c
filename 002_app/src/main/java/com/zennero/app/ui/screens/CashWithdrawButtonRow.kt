/*
 * Composable row of two buttons that only open dialogs: the first sets the cash-in dialog flag and
 * the second sets the withdraw flag. Both flags are MutableState passed in by the caller, and this
 * row only ever sets them to true and never resets them. It is invoked with a modifier that is
 * applied to the row itself.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zennero.app.ui.theme.PrimaryMaroon

private class CashWithdrawButtonRow(
    private val isCashInDialogOpen: MutableState<Boolean>,
    private val isWithdrawDialogOpen: MutableState<Boolean>
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(m: Modifier) {
        // The buttons sit 8dp apart and align to the top of the row, and the caller's modifier
        // goes on the row, not on the buttons.
        Row(
            modifier = m,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Button labels come from shared prebuilt composable content, and both buttons use the
            // same 8dp rounded shape.
            Button(
                onClick = { isCashInDialogOpen.value = true },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A)),
                content = ComposableSingletonsAuxiliaryScreensKt.lambda88
            )
            // Uses the theme's PrimaryMaroon container colour in place of a literal colour value.
            Button(
                onClick = { isWithdrawDialogOpen.value = true },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
                content = ComposableSingletonsAuxiliaryScreensKt.lambda89
            )
        }
    }
}
