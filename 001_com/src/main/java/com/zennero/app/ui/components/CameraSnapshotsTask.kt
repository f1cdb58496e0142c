/*
 * Takes a snapshot from each enabled camera and mails them to the configured recipients, returning
 * how many pictures were attached.
 */
package com.zennero.app.ui.components

import com.zennero.app.data.AppPaths
import com.zennero.app.data.CameraConfig
import com.zennero.app.data.CameraSnapshot
import com.zennero.app.data.ServerMail
import com.zennero.app.viewmodel.PosViewModel

fun cameraSnapshotsTask(cfg: CameraConfig, viewModel: PosViewModel): Int {
    val shots = ArrayList<Pair<String, ByteArray>>()
    cfg.cameras.filter { it.enabled }.forEach { c ->
        // A camera that cannot be reached is skipped; the mail still goes out.
        try {
            shots.add("test_${c.name}.jpg" to CameraSnapshot.fetch(c))
        } catch (e: Exception) {
        }
    }
    val email = viewModel.uiState.value.savedEmail
    // The platform tag depends only on whether AppPaths.dataRoot is set.
    val platform = if (AppPaths.dataRoot != null) "android" else "pc"
    ServerMail.send(email, platform, cfg.mail.recipients,
        "RPOS test e-mail",
        "This is a test from your POS. Pictures attached: ${shots.size}.",
        shots)
    // Unreachable cameras are not counted, so this can be lower than the number of enabled
    // cameras.
    return shots.size
}
