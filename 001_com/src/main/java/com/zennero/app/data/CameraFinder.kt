package com.zennero.app.data

import com.zennero.app.model.PrinterUtils
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Discovery of IP cameras (and Hikvision access terminals, which answer the same way) on the LAN:
 * a TCP port-80 connect-sweep of the local subnets, then plain HTTP questions to each host that
 * answered to tell its maker. Hosts that answer none of them (routers, printers) are left out.
 * Each camera is emitted as soon as it is known; the whole list, by address, is returned at the end.
 */
object CameraFinder {

    private const val PORT = 80

    fun scan(onFound: (FoundCamera) -> Unit): List<FoundCamera> {
        val found = Collections.synchronizedList(ArrayList<FoundCamera>())
        val candidates = PrinterUtils.localSubnets().flatMap { net -> (1..254).map { "$net.$it" } }
        val pool = Executors.newFixedThreadPool(64)
        candidates.forEach { ip ->
            pool.submit {
                val open = try {
                    Socket().use { it.connect(InetSocketAddress(ip, PORT), 600) }
                    true
                } catch (_: Exception) { false }
                if (open) identify(ip)?.let { found.add(it); onFound(it) }
            }
        }
        pool.shutdown()
        // As in TerminalFinder: probes still running after 25 s are abandoned.
        pool.awaitTermination(25, TimeUnit.SECONDS)
        pool.shutdownNow()
        return synchronized(found) { found.sortedWith(CameraFinderScanComparator()) }
    }

    /** Numeric key of a dotted IPv4 address ("10.0.0.2" < "10.0.0.10"); anything else sorts last. */
    fun ipKey(ip: String): Long {
        val parts = ip.trim().split('.').map { it.toLongOrNull() ?: -1L }
        if (parts.size != 4 || parts.any { it !in 0L..255L }) return Long.MAX_VALUE
        return parts.fold(0L) { acc, p -> acc * 256 + p }
    }

    /** Hikvision ISAPI, then Dahua CGI, then ONVIF; a 401 tells the maker even without a sign-in. */
    private fun identify(ip: String): FoundCamera? {
        val base = "http://$ip"
        request("$base/ISAPI/System/deviceInfo")?.let { (code, body) ->
            if (code == 401 || (code == 200 && body.contains("<DeviceInfo")))
                return FoundCamera(ip, PORT, "Hikvision", tag(body, "model"))
        }
        request("$base/cgi-bin/magicBox.cgi?action=getDeviceType")?.let { (code, body) ->
            if (code == 401 || (code == 200 && body.startsWith("type=")))
                return FoundCamera(ip, PORT, "Dahua", body.substringAfter("type=", "").trim())
        }
        val soap = """<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope"><s:Body>""" +
            """<GetDeviceInformation xmlns="http://www.onvif.org/ver10/device/wsdl"/></s:Body></s:Envelope>"""
        val (code, body) = request("$base/onvif/device_service", soap) ?: return null
        return when {
            code == 200 && body.contains("Manufacturer") -> {
                val maker = tag(body, "Manufacturer")
                FoundCamera(ip, PORT, if (maker.contains("ezviz", true)) "Ezviz" else maker.ifBlank { "IP camera" }, tag(body, "Model"))
            }
            // ONVIF that wants a sign-in before it names its maker.
            code == 400 || code == 401 ->
                FoundCamera(ip, PORT, problem = "Answers ONVIF but needs a sign-in to tell its make.")
            else -> null
        }
    }

    /** Text of the first element with this local name, any namespace prefix; "" when absent. */
    private fun tag(xml: String, name: String): String =
        Regex("""<(?:\w+:)?$name>([^<]*)</""").find(xml)?.groupValues?.get(1)?.trim().orEmpty()

    /** (status, body) of a GET, or a SOAP POST when [soap] is given; null when nothing answers. */
    private fun request(address: String, soap: String? = null): Pair<Int, String>? {
        val c = URL(address).openConnection() as HttpURLConnection
        return try {
            c.connectTimeout = 1500
            c.readTimeout = 2500
            if (soap != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
                c.outputStream.use { it.write(soap.toByteArray()) }
            }
            val code = c.responseCode
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            // Only the start matters for telling the maker.
            code to (stream?.use { String(it.readNBytes(8192), Charsets.UTF_8) } ?: "")
        } catch (_: Exception) {
            null
        } finally {
            c.disconnect()
        }
    }
}
