package com.zennero.app.data

/**
 * IP-камера (Hikvision или по любой готовой ссылке на снимок).
 *
 * Для Hikvision кадр берётся по ISAPI напрямую с IP камеры:
 *   http://ip:port/ISAPI/Streaming/channels/101/picture
 *
 * brand = "url" — готовая ссылка на снимок (snapshotUrl) используется как есть.
 */
data class IpCamera(
    val id: String,
    /** Отображаемое имя («Вход», «Фасад»). */
    val name: String,
    val brand: String = BRAND_HIKVISION,   // hikvision | ezviz | url
    val ip: String = "",                   // для hikvision
    val port: Int = 80,                    // для hikvision
    val user: String = "admin",            // для hikvision
    val password: String = "",             // для hikvision
    val url: String = "",                  // для brand="url"
    val enabled: Boolean = true
) {
    /** Адрес GET-запроса, который вернёт JPEG. */
    val snapshotUrl: String
        get() = if (brand == BRAND_URL) url.trim()
        else "http://${ip.trim()}:$port/ISAPI/Streaming/channels/101/picture"

    companion object {
        const val BRAND_HIKVISION = "hikvision"
        /**
         * Only BRAND_URL makes snapshotUrl use url; every other brand, ezviz included, gets the
         * ISAPI address built from ip and port.
         */
        const val BRAND_URL = "url"
        /** Зарезервировано под EZVIZ. */
        const val BRAND_EZVIZ = "ezviz"
    }
}
