package com.zennero.app.viewmodel

/** Schedules the server backup and publishes the QR menu if it changed. */
internal suspend fun publishSettingsAfterSync(viewModel: PosViewModel) {
    // The backup is scheduled first, so it is already queued if publishing throws.
    viewModel.scheduleServerBackup()
    viewModel.publishQrMenuIfChanged()
}
