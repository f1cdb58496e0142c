package com.zennero.app.viewmodel

import kotlinx.coroutines.delay

/** Suspends until remote settings have been seen. */
internal suspend fun awaitRemoteSettings(viewModel: PosViewModel) {
    // Checks every 200 ms with no timeout and returns only once the flag is set.
    while (!viewModel.remoteSettingsSeen) delay(200)
}
