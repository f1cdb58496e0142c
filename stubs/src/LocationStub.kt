/*
 * Stands in for the three IP-location services data/DeviceLocation calls through locationBase:
 * "/?fields=..." (first service), "/json/" (second) and "/json/?fields=..." (third).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONObject

/**
 * Answers with the place written in [file] (keys city, region, country, countryCode, lat, lon,
 * timeZone), in each service's own shape and limited to the fields asked for. Without the file it
 * answers each service's failure, as a lookup that found nothing.
 */
internal class LocationStub(private val file: File) {
    fun handle(ex: HttpExchange) {
        val place = file.takeIf { it.isFile }?.let { JSONObject(it.readText()) }
        val fields = ex.query()["fields"]?.split(',')?.map { it.trim() }?.toSet()
        val out = when {
            ex.subPath().isEmpty() -> if (place == null) JSONObject().put("success", false).put("message", "No place set")
            else JSONObject().put("success", true)
                .put("city", place.optString("city")).put("region", place.optString("region"))
                .put("country", place.optString("country")).put("country_code", place.optString("countryCode"))
                .put("latitude", place.optDouble("lat")).put("longitude", place.optDouble("lon"))
                .put("timezone", JSONObject().put("id", place.optString("timeZone")))
            ex.subPath() != "json" && ex.subPath() != "json/" -> return ex.reply(404, "{}")
            fields != null -> if (place == null) JSONObject().put("status", "fail").put("message", "No place set")
            else JSONObject().put("status", "success")
                .put("city", place.optString("city")).put("regionName", place.optString("region"))
                .put("country", place.optString("country")).put("countryCode", place.optString("countryCode"))
                .put("lat", place.optDouble("lat")).put("lon", place.optDouble("lon"))
                .put("timezone", place.optString("timeZone"))
            place == null -> JSONObject().put("error", true).put("reason", "No place set")
            else -> JSONObject()
                .put("city", place.optString("city")).put("region", place.optString("region"))
                .put("country_name", place.optString("country")).put("country_code", place.optString("countryCode"))
                .put("latitude", place.optDouble("lat")).put("longitude", place.optDouble("lon"))
                .put("timezone", place.optString("timeZone"))
        }
        // Like the real services, only the fields asked for come back.
        if (fields != null) out.keySet().toList().forEach { if (it !in fields) out.remove(it) }
        ex.reply(200, out.toString())
    }
}
