/*
 * Shows a full-width tappable strip that counts unpaid orders judged late against a clock that
 * ticks once a minute. Tapping the strip calls showPendingOrders on the view model. While
 * NOTICE_OFF is true, the strip is never drawn, even though the clock keeps ticking and the late
 * list is still computed.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

import kotlinx.coroutines.delay

// The banner is switched off while this is true.
private const val NOTICE_OFF = true

@Composable
fun PendingOrdersBanner(state: PosUiState, viewModel: PosViewModel) {
    // The loop lives as long as the banner stays composed, so now can trail real time by up to 60
    // seconds.
    val now by produceState(initialValue = System.currentTimeMillis()) {
        while (true) { delay(60_000); value = System.currentTimeMillis() }
    }
    // Each tick of now recomposes this function and recomputes the list. For example, an order
    // that becomes late 10 seconds after a tick is only counted 50 seconds later.
    val late = viewModel.lateUnpaidOrders(state, now)
    if (late.isNotEmpty() && !NOTICE_OFF) {
        Surface(
            modifier = Modifier.fillMaxWidth().clickable(onClick = viewModel::showPendingOrders),
            color = Color(0xFFFFF1C1)
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                RText("Unpaid older than 1 hour", weight = FontWeight.Black, color = Color(0xFF6B4000))
                // The count is late.size, and the text reads "(s)" instead of changing between
                // singular and plural.
                RText("${late.size} order(s) open", weight = FontWeight.Black, color = Color(0xFF6B4000))
            }
        }
    }
}
