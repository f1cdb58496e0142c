/*
 * Converts between CameraConfig and three string entries of the local config: cam_enabled holds
 * "1" or "0", cam_list holds a JSON array of camera objects, and cam_mail holds a JSON object.
 * load reads these entries and fills in defaults. save writes all three keys in one updateConfig
 * call.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/** Stores the camera and mail settings in the local config. */
object CameraSettingsStore {

    fun load(): CameraConfig {
        val cfg = LocalStore.loadConfig()
        val cams = try {
            // A missing key parses as an empty array. Any parse failure in the list yields no
            // cameras instead of an error, and entries that are not objects are dropped by
            // mapNotNull.
            val arr = JSONArray(cfg["cam_list"] ?: "[]")
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Absent fields get defaults. A blank id becomes cam_ plus the index, so a second
                // entry with no id reads as cam_1.
                IpCamera(
                    id = o.optString("id").ifBlank { "cam_$i" },
                    name = o.optString("name"),
                    brand = o.optString("brand", "hikvision"),
                    ip = o.optString("ip"),
                    port = o.optInt("port", 80),
                    user = o.optString("user", "admin"),
                    password = o.optString("password"),
                    url = o.optString("url"),
                    enabled = o.optBoolean("enabled", true)
                )
            }
        } catch (e: Exception) { emptyList() }
        // A broken cam_mail value falls back to an empty object, so each mail field reads as empty
        // text.
        val mail = try { JSONObject(cfg["cam_mail"] ?: "{}") } catch (e: Exception) { JSONObject() }
        return CameraConfig(
            enabled = cfg["cam_enabled"] == "1",
            cameras = cams,
            mail = MailSettings(
                to = mail.optString("to"),
                botToken = mail.optString("tgToken"),
                chatId = mail.optString("tgChat")
            )
        )
    }

    fun save(cfg: CameraConfig) {
        val arr = JSONArray()
        for (c in cfg.cameras) {
            arr.put(JSONObject().put("id", c.id).put("name", c.name).put("brand", c.brand)
                .put("ip", c.ip).put("port", c.port).put("user", c.user)
                .put("password", c.password).put("url", c.url).put("enabled", c.enabled))
        }
        val m = cfg.mail
        val mj = JSONObject().put("to", m.to).put("tgToken", m.botToken).put("tgChat", m.chatId)
        LocalStore.updateConfig(
            mapOf(
                "cam_enabled" to (if (cfg.enabled) "1" else "0"),
                "cam_list" to arr.toString(),
                "cam_mail" to mj.toString()
            )
        )
    }
}
