package com.zennero.app.data

/** Camera monitoring settings: on/off switch, camera list and mail settings. */
data class CameraConfig(
    val enabled: Boolean = false,
    val cameras: List<IpCamera> = emptyList(),
    val mail: MailSettings = MailSettings(),
)
