/*
 * Renders one delivery job as coloured status chips followed by action buttons, all placed in the
 * caller's flow row. Each button only forwards the job or its id to the view model, and nothing is
 * remembered here.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zennero.app.data.DeliveryJob
import com.zennero.app.viewmodel.PosViewModel

/** Status chips and action buttons for a job row in DriverDetailDialog. */
@Composable
internal fun FlowRowScope.DriverDetailDialogChips(
    job: DeliveryJob,
    viewModel: PosViewModel
) {
    // Exactly one of these two delivery chips appears, so every job shows either Delivered or On
    // the way.
    if (job.delivered) Chip("Delivered", Color(0xFFDCFCE7), Color(0xFF166534))
    else Chip("On the way", Color(0xFFFEF3C7), Color(0xFFB45309))
    if (job.paid) Chip("Paid", Color(0xFFDBEAFE), Color(0xFF1D4ED8))
    if (job.isManual) Chip("Added by hand", Color(0xFFF1F5F9), Color(0xFF475569))
    Spacer(Modifier.width(4.dp))
    // Mark-delivered and cancel appear only while the job is undelivered, so a delivered job
    // offers just Delete.
    if (!job.delivered) {
        TextButton(onClick = { viewModel.markDelivered(job.id) }) {
            Text("Delivered")
        }
    }
    if (!job.delivered) {
        TextButton(onClick = { viewModel.cancelDeliveryJob(job) }) {
            Text("Cancel Delivery")
        }
    }
    TextButton(onClick = { viewModel.deleteDeliveryJob(job.id) }) {
        Text("Delete")
    }
}
