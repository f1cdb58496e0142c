/*
 * Shows a title over a flow row of tiles from BulkTilesContent, which is fed the raw categories
 * and items from uiState. Tiles report a result by writing a text into notificationMsg. The effect
 * keyed on that value shows it as a snackbar and then resets it to null, so the same text can be
 * reported again later.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.zennero.app.viewmodel.PosViewModel

/** Settings › Backup & Restore: the menu template and upload, and the full backup ZIP both ways. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BackupRestoreSection(viewModel: PosViewModel) {
    val s by viewModel.uiState.collectAsState()
    val notificationMsg = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(notificationMsg.value) {
        notificationMsg.value?.let {
            viewModel.showSnackBar(it)
            notificationMsg.value = null
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("Backup & Restore")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BulkTilesContent(s.rawCategories, s.rawItems, viewModel, notificationMsg)()
        }
    }
}
