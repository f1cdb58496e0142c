package com.zennero.app.data

// A camera found on the network: where it is, what make and model, and any
// problem found with it.
data class FoundCamera(
    val ip: String,
    val port: Int = 80,
    val maker: String = "IP camera",
    val model: String = "",
    val problem: String = "",
) {
    /**
     * The maker match is exact and case-sensitive, so "dahua" falls through to the Hikvision
     * branch.
     */
    fun toCamera(name: String, user: String, password: String): IpCamera {
        // Pick the camera type by maker; anything unrecognised is treated as Hikvision.
        if (maker == "Ezviz") {
            return IpCamera(id = "cam_${System.currentTimeMillis()}", name = name, brand = "ezviz",
                ip = ip, port = port, user = user, password = password)
        }
        if (maker == "Dahua") {
            val snap = "http://$ip" + (if (port == 80) "" else ":$port") + "/cgi-bin/snapshot.cgi"
            return IpCamera(id = "cam_${System.currentTimeMillis()}", name = name, brand = "url",
                ip = ip, port = port, user = user, password = password, url = snap)
        }
        return IpCamera(id = "cam_${System.currentTimeMillis()}", name = name, brand = "hikvision",
            ip = ip, port = port, user = user, password = password)
    }
}
