package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.touchVerticalScroll
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.TextPrimary
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosViewModel

private val ReadyGreen = Color(0xFF16A34A)

/**
 * The Kitchen role's display: the open kitchen tickets with the lines of its categories, oldest
 * first. Ready tells the waiters (their ready banner and bell); a ready ticket can go back.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun KitchenScreen(viewModel: PosViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    val clock by viewModel.clock.collectAsState()
    val lang = uiState.currentLanguage
    val tickets = viewModel.kitchenTickets(uiState)
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Localization.get("Kitchen", lang), Modifier.weight(1f), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = TextPrimary)
            Text(clock, color = TextSecondary, fontSize = 14.sp)
        }
        if (tickets.isEmpty()) {
            Text(
                Localization.get("No orders waiting. New orders from the waiters appear here by themselves.", lang),
                color = TextSecondary, fontSize = 16.sp,
            )
        }
        FlowRow(
            Modifier.fillMaxWidth().touchVerticalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Read at each tick of the clock, so the waited minutes stay current.
            val now = remember(clock) { System.currentTimeMillis() }
            tickets.forEach { KitchenTicket(viewModel, it, lang, now) }
        }
    }
}

@Composable
private fun KitchenTicket(viewModel: PosViewModel, order: OrderRecord, lang: String, now: Long) {
    val ready = order.statusText == "Ready"
    val waited = order.waitMillis(now) / 60_000
    Column(
        Modifier.width(260.dp).clip(RoundedCornerShape(12.dp))
            .background(if (ready) Color(0xFFF0FDF4) else CardSurface)
            .border(2.dp, if (ready) ReadyGreen else BorderLight, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("#${order.orderNo.ifBlank { order.id.substringAfterLast('-') }}", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = TextPrimary)
            Text("$waited min", color = if (waited >= 20) Color(0xFFB91C1C) else TextSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Text(order.source, color = TextSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        order.itemsList.forEach { line ->
            Text("${line.quantity} × ${line.name}", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
            if (line.notes.isNotBlank()) Text("   " + line.notes, color = Color(0xFFB45309), fontSize = 13.sp)
        }
        if (ready) {
            OutlinedButton(onClick = { viewModel.setKotReady(order.id, false) }, Modifier.fillMaxWidth()) {
                Text(Localization.get("Not ready yet", lang))
            }
        } else {
            Button(
                onClick = { viewModel.setKotReady(order.id, true) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = ReadyGreen),
            ) { Text("✓ " + Localization.get("Ready", lang), fontWeight = FontWeight.Bold) }
        }
    }
}
