package com.zennero.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zennero.app.data.CameraConfig
import com.zennero.app.data.IpCamera
import com.zennero.app.data.MailSettings

/** Shows [text] as the camera card's status line, green when [ok]. */
internal fun say(statusState: MutableState<String>, statusOkState: MutableState<Boolean>, text: String, ok: Boolean) {
    statusState.value = text
    statusOkState.value = ok
}

/** The camera settings as the card's fields hold them now (saved or not). */
internal fun current(
    cameras: SnapshotStateList<IpCamera>,
    enabledState: MutableState<Boolean>,
    mailState: MutableState<MailSettings>,
): CameraConfig = CameraConfig(enabledState.value, cameras.toList(), mailState.value)
