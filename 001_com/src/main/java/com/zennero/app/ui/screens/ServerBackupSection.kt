package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Backup & Restore on the backup server: back up now, or bring the store's data back from it. */
@Composable
internal fun ColumnScope.ServerBackupSection(viewModel: PosViewModel) {
    val s = viewModel.uiState.collectAsState().value
    SectionTitle("Server Backup")
    val last = if (s.lastServerBackupAt > 0) {
        SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(Date(s.lastServerBackupAt))
    } else "never"
    Text("Last server backup: $last", fontSize = 12.sp, color = Color.Gray)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = viewModel::serverBackupNow,
            enabled = !s.serverBackupBusy,
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
        ) { Text("Back up to the server now") }
        OutlinedButton(onClick = viewModel::restoreFromServer, enabled = !s.serverBackupBusy) { Text("Restore from the server") }
    }
    s.serverBackupMessage?.let { Text(it, fontSize = 12.sp) }
}
