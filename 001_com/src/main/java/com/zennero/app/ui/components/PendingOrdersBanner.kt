package com.zennero.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

// While true, the banner is never shown, even when there are late unpaid orders.
private const val NOTICE_OFF = true

/**
 * Notice for unpaid orders that have been sitting too long, as reported by
 * the view model for the current state.
 */
@Composable
fun PendingOrdersBanner(state: PosUiState, viewModel: PosViewModel): Unit {
    // Re-evaluate once a minute so orders crossing the threshold appear on their own.
    val now by produceState(initialValue = System.currentTimeMillis()) {
        // Runs until the banner leaves composition, which cancels the produceState coroutine.
        while (true) { kotlinx.coroutines.delay(60_000); value = System.currentTimeMillis() }
    }
    // Passing now in lets the result change on each minute tick.
    val late = viewModel.lateUnpaidOrders(state, now)
    if (late.isEmpty() || NOTICE_OFF) return
}
