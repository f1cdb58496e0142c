package com.zennero.app.viewmodel

/** Schedules a server backup after an order has been pushed. */
private class ScheduleServerBackupAction(
    private val viewModel: PosViewModel
) {
    suspend fun run() {
        viewModel.scheduleServerBackup()
    }
}
