/*
 * Shows a banner for an available app update, reading everything it needs from PosUiState and
 * sending user actions back to PosViewModel. It reads availableUpdate, updateDismissed,
 * currentLanguage and updateProgress from the state. Its only calls back are dismissUpdate and
 * installAvailableUpdate. While updateProgress is null it offers Later and Update buttons; once a
 * progress value exists, those give way to a percentage label and a progress bar. Required updates
 * get a red palette and cannot be dismissed.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.theme.StatusOccupiedBg
import com.zennero.app.ui.theme.StatusReservedBg
import com.zennero.app.ui.theme.TextPrimary
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

@Composable
fun UpdateBanner(state: PosUiState, viewModel: PosViewModel) {
    // Nothing is drawn at all when the state holds no update.
    val update = state.availableUpdate ?: return
    // Dismissal hides only optional updates, so a required update keeps showing even if
    // updateDismissed is true.
    if (state.updateDismissed && !update.required) return
    val lang = state.currentLanguage

    // Languages are matched by exact name, and any other value falls back to English; the three
    // label blocks below follow the same rule.
    val title = when {
        lang == "Bengali" -> "নতুন ভার্সন ${update.version} এসেছে"
        lang == "Arabic" -> "إصدار جديد ${update.version} متاح"
        else -> "New version ${update.version} is available"
    }
    val updateLabel = when {
        lang == "Bengali" -> "আপডেট করুন"
        lang == "Arabic" -> "تحديث"
        else -> "Update"
    }
    val laterLabel = when {
        lang == "Bengali" -> "পরে"
        lang == "Arabic" -> "لاحقاً"
        else -> "Later"
    }
    val requiredNote = when {
        lang == "Bengali" -> "এই আপডেটটি জরুরি।"
        lang == "Arabic" -> "هذا التحديث ضروري."
        else -> "This update is required."
    }
    val progress = state.updateProgress

    Column(
        Modifier
            .fillMaxWidth()
            .background(if (update.required) StatusOccupiedBg else StatusReservedBg)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.SystemUpdate,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (update.required) Color(0xFFB91C1C) else Color(0xFF0369A1),
            )
            Spacer(Modifier.width(10.dp))
            // The weight makes this text column take the remaining row width, which pushes the
            // buttons or the percentage to the end of the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(title, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The subtitle joins the required note, included only for required updates, with
                // the update's own notes, dropping blank parts so no stray space is left; a
                // required update with empty notes yields just the required note.
                val notes = listOf(if (update.required) requiredNote else "", update.notes)
                    .filter { it.isNotBlank() }
                    .joinToString(" ")
                if (notes.isNotBlank()) {
                    Text(notes, color = TextSecondary, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            // A null progress means no install is under way, so the actions are offered, and Later
            // is left out for required updates so they cannot be put off.
            if (progress == null) {
                if (!update.required) {
                    TextButton(onClick = { viewModel.dismissUpdate() }) {
                        Text(laterLabel, fontSize = 12.sp)
                    }
                }
                Button(
                    onClick = { viewModel.installAvailableUpdate() },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (update.required) Color(0xFFB91C1C) else Color(0xFF0284C7)
                    ),
                ) { Text(updateLabel, fontWeight = FontWeight.Bold, fontSize = 12.sp) }
            } else {
                // Progress is treated as a whole percent, so a value of 42 reads "42%".
                Text("$progress%", color = Color(0xFF0369A1), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
        if (progress != null) {
            // The indicator takes a fraction, so dividing by 100 turns a progress of 42 into 0.42.
            LinearProgressIndicator(
                progress = { progress / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
