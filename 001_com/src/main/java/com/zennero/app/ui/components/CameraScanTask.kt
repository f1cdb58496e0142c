/*
 * Scans for cameras and returns the full result, while pushing each camera into the shared list as
 * soon as the scan reports it.
 */
package com.zennero.app.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zennero.app.data.CameraFinder
import com.zennero.app.data.FoundCamera
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun cameraScanTask(scope: CoroutineScope, found: SnapshotStateList<FoundCamera>): List<FoundCamera> {
    return CameraFinder.scan { c ->
        scope.launch { foundCameraUpsertTask(found, c) }
        // The callback returns Unit here instead of the Job that launch returns.
        Unit
    }
}
