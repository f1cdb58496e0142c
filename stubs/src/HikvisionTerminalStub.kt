/*
 * Stands in for a Hikvision access / attendance terminal at the ISAPI calls data/HikvisionClient
 * makes: the event search (POST /ISAPI/AccessControl/AcsEvent?format=json, paged), adding a user
 * (POST .../UserInfo/Record?format=json; 400 when the number exists) and changing one
 * (PUT .../UserInfo/Modify?format=json); /ISAPI/System/deviceInfo lets CameraFinder see its make.
 * Every call needs Digest sign-in. It answers from the users and punches it was given.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** One press on a terminal: who ([employeeNo]) and when. */
data class DevicePunch(val employeeNo: String, val timeMs: Long)

/** A Hikvision terminal on [host]:[port] holding [users] (number → name) and [punches]. */
class HikvisionTerminalStub(
    host: String = "127.0.0.1",
    port: Int = 0,
    user: String = "admin",
    password: String = "admin12345",
) : DigestDevice(host, port, user, password) {
    val users: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
    val punches: MutableList<DevicePunch> = java.util.Collections.synchronizedList(mutableListOf())

    override fun serves(method: String, path: String) = "$method $path" in listOf(
        "GET /ISAPI/System/deviceInfo", "POST /ISAPI/AccessControl/AcsEvent",
        "POST /ISAPI/AccessControl/UserInfo/Record", "PUT /ISAPI/AccessControl/UserInfo/Modify",
    )

    override fun answer(ex: HttpExchange, path: String, query: Map<String, String>) {
        val body = ex.bodyText()
        when ("${ex.requestMethod} $path") {
            "GET /ISAPI/System/deviceInfo" -> ex.reply(
                200, "<?xml version=\"1.0\"?><DeviceInfo><model>Terminal stand-in</model></DeviceInfo>", "application/xml",
            )
            "POST /ISAPI/AccessControl/AcsEvent" -> ex.reply(200, events(JSONObject(body).getJSONObject("AcsEventCond")))
            "POST /ISAPI/AccessControl/UserInfo/Record" -> saveUser(ex, JSONObject(body).getJSONObject("UserInfo"), adding = true)
            "PUT /ISAPI/AccessControl/UserInfo/Modify" -> saveUser(ex, JSONObject(body).getJSONObject("UserInfo"), adding = false)
            else -> ex.reply(404, status(4, "Invalid Operation", "notSupport"))
        }
    }

    /** One page of the punches between the condition's start and end times, oldest first. */
    private fun events(cond: JSONObject): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        val from = fmt.parse(cond.getString("startTime")).time
        val to = fmt.parse(cond.getString("endTime")).time
        val all = synchronized(punches) { punches.filter { it.timeMs in from..to }.sortedBy { it.timeMs } }
        val start = cond.optInt("searchResultPosition")
        val page = all.drop(start).take(cond.optInt("maxResults", 30))
        val list = JSONArray(page.map { p ->
            JSONObject().put("major", 5).put("time", fmt.format(Date(p.timeMs)))
                .put("employeeNoString", p.employeeNo).put("name", users[p.employeeNo].orEmpty())
                .put("serialNo", all.indexOf(p) + 1)
        })
        return JSONObject().put(
            "AcsEvent",
            JSONObject().put("searchID", cond.optString("searchID")).put("totalMatches", all.size)
                .put("responseStatusStrg", if (start + page.size < all.size) "MORE" else "OK")
                .put("numOfMatches", page.size).put("InfoList", list),
        ).toString()
    }

    private fun saveUser(ex: HttpExchange, info: JSONObject, adding: Boolean) {
        val no = info.optString("employeeNo").trim()
        if (no.isEmpty()) return ex.reply(400, status(6, "Invalid Content", "badParameters"))
        if (adding == users.containsKey(no)) {
            return ex.reply(400, status(6, "Invalid Content", if (adding) "employeeNoAlreadyExist" else "employeeNoNotExist"))
        }
        users[no] = info.optString("name")
        ex.reply(200, status(1, "OK", "ok"))
    }

    private fun status(code: Int, text: String, sub: String) =
        JSONObject().put("statusCode", code).put("statusString", text).put("subStatusCode", sub).toString()
}
