package com.zennero.app.viewmodel

/** Schedules a server backup after an order has been pushed. */
internal class ScheduleServerBackupAction(
    private val viewModel: PosViewModel
) {
    suspend fun run() {
        viewModel.scheduleServerBackup()
    }
}
