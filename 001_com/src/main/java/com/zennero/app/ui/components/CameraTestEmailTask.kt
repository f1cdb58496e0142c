/*
 * Sends a test e-mail from the current camera and mail settings, then shows the outcome in the
 * status states. The snapshot and mail work runs off the calling thread, and the busy flag is
 * cleared when it finishes.
 */
package com.zennero.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zennero.app.data.IpCamera
import com.zennero.app.data.MailSettings
import com.zennero.app.viewmodel.PosViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun cameraTestEmailTask(
    cameras: SnapshotStateList<IpCamera>,
    enabledState: MutableState<Boolean>,
    mailState: MutableState<MailSettings>,
    viewModel: PosViewModel,
    statusState: MutableState<String>,
    statusOkState: MutableState<Boolean>,
    busyState: MutableState<Boolean>
) {
    try {
        val cfg = current(cameras, enabledState, mailState)
        // The camera fetches and the mail send run on the IO dispatcher so they do not block the
        // caller's thread.
        val pics = withContext(Dispatchers.IO) { cameraSnapshotsTask(cfg, viewModel) }
        // If pics is 1, the text reads "1 picture"; if pics is 0 or 2, it reads "pictures".
        say(statusState, statusOkState,
            "✅ Test e-mail sent to ${mailState.value.recipients.joinToString()} (${pics} picture${if (pics == 1) "" else "s"} attached).",
            true)
    } catch (e: Exception) {
        // Any exception's message is shown as a failed status.
        say(statusState, statusOkState, "❌ ${e.message}", false)
    }
    // This runs after both the success path and the caught-failure path.
    busyState.value = false
}
