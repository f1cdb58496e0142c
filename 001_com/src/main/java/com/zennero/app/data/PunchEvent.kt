/*
 * Holds one attendance punch and builds its JSON payload, which carries the caller's device id but
 * leaves out key and day.
 */
package com.zennero.app.data

import org.json.JSONObject

data class PunchEvent(
    val key: String,
    val employeeNo: String,
    val name: String,
    val timeMs: Long,
    val day: String,
    val status: String,
    val mode: String
) {
    fun toJson(deviceId: String): JSONObject = JSONObject()
        .put("employeeNo", employeeNo)
        .put("name", name)
        .put("time", timeMs)
        .put("status", status)
        .put("mode", mode)
        .put("deviceId", deviceId)
}
