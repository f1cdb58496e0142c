/*
 * Stands in for an IP camera at the snapshot addresses the program builds: a Hikvision camera
 * (ISAPI: /ISAPI/System/deviceInfo, /ISAPI/Streaming/channels/101/picture, as data/IpCamera and
 * CameraFinder ask) or a Dahua camera (CGI: /cgi-bin/magicBox.cgi?action=getDeviceType,
 * /cgi-bin/snapshot.cgi, as CameraFinder and FoundCamera.toCamera ask). Every call needs Digest
 * sign-in. The picture is a small JPEG drawn when asked, so each one differs.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** A camera of [maker] ("Hikvision" or "Dahua") on [host]:[port]; [pictures] counts the snapshots served. */
class CameraStub(
    host: String = "127.0.0.1",
    port: Int = 0,
    private val maker: String = HIKVISION,
    user: String = "admin",
    password: String = "admin12345",
) : DigestDevice(host, port, user, password) {
    @Volatile var pictures = 0
        private set

    override fun serves(method: String, path: String) = method == "GET" && path in
        if (maker == HIKVISION) listOf(INFO, PICTURE) else listOf("/cgi-bin/magicBox.cgi", "/cgi-bin/snapshot.cgi")

    override fun answer(ex: HttpExchange, path: String, query: Map<String, String>) {
        val hik = maker == HIKVISION
        when {
            hik && path == INFO -> ex.reply(
                200, "<?xml version=\"1.0\"?><DeviceInfo><deviceName>Camera stand-in</deviceName>" +
                    "<model>$MODEL</model></DeviceInfo>", "application/xml",
            )
            !hik && path == "/cgi-bin/magicBox.cgi" && query["action"] == "getDeviceType" ->
                ex.reply(200, "type=$MODEL\r\n", "text/plain")
            hik && path == PICTURE || !hik && path == "/cgi-bin/snapshot.cgi" -> {
                pictures++
                ex.replyBytes(200, jpeg(), "image/jpeg")
            }
            else -> ex.reply(404, "Not Found", "text/plain")
        }
    }

    /** A 160 × 120 picture: a sky, a floor and a box whose place follows the clock. */
    private fun jpeg(): ByteArray {
        val img = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(0x9CC3E6); g.fillRect(0, 0, 160, 70)
        g.color = Color(0x6B5B4B); g.fillRect(0, 70, 160, 50)
        g.color = Color(0xC0392B); g.fillRect((System.currentTimeMillis() / 1000 % 130).toInt(), 50, 30, 40)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    companion object {
        const val HIKVISION = "Hikvision"
        const val DAHUA = "Dahua"
        const val MODEL = "Camera stand-in"
        private const val INFO = "/ISAPI/System/deviceInfo"
        private const val PICTURE = "/ISAPI/Streaming/channels/101/picture"
    }
}
