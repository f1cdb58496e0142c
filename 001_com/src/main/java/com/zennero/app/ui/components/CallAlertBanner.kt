/*
 * Turns the view model's list of calls for this terminal into tappable amber rows, one per call. A
 * tap on a row goes back to the view model as a dismiss with that call's id, and the row goes away
 * once the state no longer lists the call.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

// Amber of the waiter-call cards in the table requests overlay.
private val CallAmber = Color(0xFFB45309)

/** One amber strip per staff call for this terminal's staff; a tap says it is seen and clears it. */
@Composable
fun CallAlertBanner(uiState: PosUiState, viewModel: PosViewModel) {
    val calls = viewModel.myCalls(uiState)
    // With no calls, nothing is composed, so the banner takes no space on screen.
    if (calls.isEmpty()) return
    Column {
        calls.forEach { call ->
            Row(
                Modifier.fillMaxWidth().background(CallAmber).clickable { viewModel.dismissCall(call.id) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank caller falls back to "Someone" and a blank target to "a waiter", so the
                // sentence always reads whole.
                Text(
                    "\uD83D\uDD14 ${call.from.ifBlank { "Someone" }} is calling ${call.toName.ifBlank { "a waiter" }}",
                    Modifier.weight(1f), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                )
                Text("✓ Seen", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
