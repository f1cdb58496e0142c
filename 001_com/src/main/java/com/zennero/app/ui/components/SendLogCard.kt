/*
 * Shows a card that lists past report sends read from SendLog, with summary counts and a button to
 * clear them. SendLogCard loads the records once, then polls SendLog every three seconds and
 * replaces its state only when the new list differs. From that state it counts failures for the
 * summary pills. It hands at most 40 records, plus one shared date formatter, to Entry, which
 * draws one row per record, while Pill draws the coloured count badges.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.SendLog
import com.zennero.app.data.SendRecord
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.SurfaceSoft
import com.zennero.app.ui.theme.TextSecondary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * One line per report that was sent by Telegram or by e-mail, and whether it arrived.
 */
@Composable
fun SendLogCard(modifier: Modifier = Modifier) {
    // Re-read in the background so a send that happens right now shows up.
    var records by remember { mutableStateOf(SendLog.load()) }
    // Keyed on Unit, this loop starts once and runs for as long as the card stays in composition;
    // leaving cancels it at the delay.
    LaunchedEffect(Unit) {
        while (true) {
            delay(3_000)
            val latest = SendLog.load()
            // Assigning only when the lists compare unequal avoids writing state, and so
            // recomposing, on every tick.
            if (latest != records) records = latest
        }
    }
    // Arrived is derived as size minus failed, so 10 records with 3 not ok show 10 sent out, 7
    // arrived and 3 failed.
    val failed = records.count { !it.ok }
    // Remembered so one formatter is reused across recompositions and shared by every row;
    // Locale.ENGLISH keeps month names and the AM/PM marker English whatever the device locale.
    val fmt = remember { SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH) }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = CardSurface),
        elevation = CardDefaults.cardElevation(2.dp),
        border = BorderStroke(1.dp, BorderLight)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("📨 Sent reports", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    Text(
                        "Every report and picture sent by Telegram or e-mail: what went out and what did not.",
                        color = TextSecondary, fontSize = 12.sp
                    )
                }
                if (records.isNotEmpty()) {
                    // Resetting local state here empties the list at once instead of waiting up to
                    // three seconds for the next poll.
                    TextButton(onClick = { SendLog.clear(); records = emptyList() }) {
                        Text("Clear", fontSize = 12.sp)
                    }
                }
            }

            if (records.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Pill("${records.size} sent out", Color(0xFF1D4ED8))
                    Pill("${records.size - failed} arrived", Color(0xFF16A34A))
                    // The failed pill appears only when there is at least one failure.
                    if (failed > 0) Pill("$failed failed", Color(0xFFDC2626))
                }
            }

            if (records.isEmpty()) {
                Text("Nothing sent yet. Reports will be listed here.", color = TextSecondary, fontSize = 12.sp)
            }
            // Only the first 40 records get rows, in the order SendLog returns them, while the
            // pills above still count every record; rows sit in a plain Column, so all of them
            // compose at once.
            records.take(40).forEach { r -> Entry(r, fmt) }
        }
    }
}

@Composable
private fun Pill(text: String, color: Color) {
    // RoundedCornerShape(50) is a percentage, giving fully rounded ends; the fill is the text
    // colour at 12% opacity.
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) { Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
}

@Composable
private fun Entry(r: SendRecord, fmt: SimpleDateFormat) {
    val ok = Color(0xFF16A34A)
    val bad = Color(0xFFDC2626)
    // Any channel value other than exactly "telegram" is labelled as e-mail.
    val tg = r.channel == "telegram"
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(SurfaceSoft)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(9.dp).clip(CircleShape).background(if (r.ok) ok else bad)
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                r.subject,
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            val channel = if (tg) "✈️ Telegram" else "📧 E-mail"
            // Date(r.at) reads the timestamp as milliseconds since the epoch; a failed record's
            // detail line is drawn in red.
            Text(
                "${fmt.format(Date(r.at))}  •  $channel  •  ${r.detail}",
                color = if (r.ok) TextSecondary else Color(0xFFB91C1C),
                fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis
            )
        }
        Text(
            if (r.ok) "Sent ✓" else "Failed",
            color = if (r.ok) ok else bad,
            fontSize = 12.sp, fontWeight = FontWeight.ExtraBold
        )
    }
}
