package com.zennero.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * EZVIZ cameras give their snapshot address only over ONVIF (switched on in the EZVIZ app).
 * Three SOAP calls on the camera's port: the media service address, the first media profile,
 * then that profile's snapshot address. Each call signs in with an ONVIF password digest.
 */
object EzvizOnvif {

    fun snapshotUrl(cam: IpCamera): String {
        val device = "http://${cam.ip.trim()}:${cam.port}/onvif/device_service"
        val caps = call(device, cam,
            """<GetCapabilities xmlns="http://www.onvif.org/ver10/device/wsdl"><Category>Media</Category></GetCapabilities>""")
        // Asked for Media only, so the first XAddr is the media service.
        val media = tag(caps, "XAddr") ?: device
        val profiles = call(media, cam, """<GetProfiles xmlns="http://www.onvif.org/ver10/media/wsdl"/>""")
        val token = Regex("""<(?:\w+:)?Profiles\b[^>]*\btoken="([^"]+)"""").find(profiles)?.groupValues?.get(1)
            ?: throw IOException("The camera has no video profile over ONVIF.")
        val snap = call(media, cam,
            """<GetSnapshotUri xmlns="http://www.onvif.org/ver10/media/wsdl"><ProfileToken>$token</ProfileToken></GetSnapshotUri>""")
        return tag(snap, "Uri")?.replace("&amp;", "&")
            ?: throw IOException("The camera gave no snapshot address over ONVIF.")
    }

    /** Text of the first element with this local name, any namespace prefix. */
    private fun tag(xml: String, name: String): String? =
        Regex("""<(?:\w+:)?$name>([^<]*)</(?:\w+:)?$name>""").find(xml)?.groupValues?.get(1)?.trim()

    private fun call(address: String, cam: IpCamera, body: String): String {
        val c = URL(address).openConnection() as HttpURLConnection
        try {
            val code = try {
                c.connectTimeout = 4000
                c.readTimeout = 7000
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
                c.outputStream.use { it.write(envelope(cam.user, cam.password, body).toByteArray()) }
                c.responseCode
            } catch (e: IOException) {
                throw IOException("Cannot reach the camera over ONVIF (${e.message ?: "no answer"}). Check that ONVIF is on in the EZVIZ app.")
            }
            // ONVIF refuses a bad sign-in with 400 (a NotAuthorized fault) or 401.
            if (code == 400 || code == 401) throw IOException("Wrong user name or password for the camera.")
            if (code != 200) throw IOException("The camera answered with error $code.")
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            c.disconnect()
        }
    }

    /** SOAP 1.2 envelope with a WS-Security UsernameToken: digest = Base64(SHA-1(nonce + created + password)). */
    private fun envelope(user: String, password: String, body: String): String {
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val created = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val digest = MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray() + password.toByteArray())
        val wsse = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-"
        return """<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope"><s:Header>""" +
            """<Security s:mustUnderstand="1" xmlns="${wsse}wssecurity-secext-1.0.xsd"><UsernameToken>""" +
            "<Username>${xml(user)}</Username>" +
            """<Password Type="${wsse}username-token-profile-1.0#PasswordDigest">${B64.encode(digest)}</Password>""" +
            """<Nonce EncodingType="${wsse}soap-message-security-1.0#Base64Binary">${B64.encode(nonce)}</Nonce>""" +
            """<Created xmlns="${wsse}wssecurity-utility-1.0.xsd">$created</Created>""" +
            "</UsernameToken></Security></s:Header><s:Body>$body</s:Body></s:Envelope>"
    }

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
