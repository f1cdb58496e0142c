package com.zennero.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * The device's whereabouts, tracked so the clock follows the device.
 *
 * The app asks an IP-geolocation service where it is, takes the time
 * zone from the answer, and, while automatic time zone is on, keeps the
 * process default zone in line with it.
 *
 * The lookup runs on a daemon thread and repeats periodically. The three
 * services run in a chain: a failed service is skipped and the next is
 * tried.
 */
object DeviceLocation {

    /**
     * One resolved whereabouts. [timeZone] is the IANA zone applied to
     * the device; the rest is for display and diagnostics. [checkedAt]
     * is when the lookup was made.
     */
    data class Place(
        val city: String,
        val region: String,
        val country: String,
        val countryCode: String,
        val lat: Double,
        val lon: Double,
        val timeZone: String,
        val checkedAt: Long,
    ) {
        /** City and country, e.g. "Springfield, United States". */
        val label: String
            get() = listOf(city, country)
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(", ")

        /** Compact form: city (or region) and country code, e.g. "Springfield, US". */
        val shortLabel: String
            get() = listOf(city.ifBlank { region }, countryCode.ifBlank { country })
                .filter { it.isNotBlank() }
                .joinToString(", ")
    }

    private val _place = MutableStateFlow<Place?>(null)
    val place: StateFlow<Place?> = _place.asStateFlow()

    /**
     * The default zone as it was when this object was first loaded, before
     * the app changed it. Used as the revert target when automatic time
     * zone is turned off.
     */
    val systemZone: String = TimeZone.getDefault().id

    /** Look up again this often. */
    private const val RECHECK_MS = 6 * 60 * 60 * 1000L

    private const val KEY_AUTO = "autoTimeZone"

    /** The lookup chain: the first lookup to return a place wins; one that
     *  fails or returns null falls through to the next. */
    private val lookups: List<() -> Place?> = listOf(
        { fetchIpWhoIs() },
        { fetchIpApiCo() },
        { fetchIpApiCom() },
    )

    @Volatile
    private var started = false

    /** Begin tracking. Idempotent. */
    fun start() {
        // A repeat call returns here, so only one tracking thread is started.
        if (started) return
        started = true
        // Seed from the last good lookup so the saved zone is in place
        // before the network is reached.
        val saved = loadSaved()
        if (saved != null) {
            _place.value = saved
            // `isAuto` reads the store on every call, so a change from `setAuto` takes effect on
            // the next apply.
            if (isAuto) applyZone(saved.timeZone)
        }
        Thread({
            while (true) {
                // `refresh` already catches per-lookup exceptions; this also catches Errors, so
                // the loop keeps going.
                try { refresh() } catch (t: Throwable) {
                    // A stray exception must not end the tracking thread.
                }
                try {
                    Thread.sleep(RECHECK_MS)
                } catch (_: InterruptedException) {
                    // An interrupt is the only way this loop ends.
                    return@Thread
                }
            }
        }, "rpos-location").apply { isDaemon = true }.start()
    }

    /**
     * Turns following the device's whereabouts on or off.
     *
     * On by default. Off puts the device back on [systemZone].
     */
    fun setAuto(on: Boolean) {
        LocalStore.updateConfig(mapOf(KEY_AUTO to on.toString()))
        // Apply immediately rather than waiting for the next lookup.
        val zone = _place.value?.timeZone
        when {
            // With auto on but no place known yet, this also falls back to `systemZone`.
            on && zone != null -> applyZone(zone)
            // Manual means manual: go back to the device's own zone.
            else -> applyZone(systemZone)
        }
    }

    /**
     * Auto stays on when the key is absent; only the exact string "false" turns it off.
     */
    val isAuto: Boolean
        get() = LocalStore.loadConfig()[KEY_AUTO] != "false"

    /** Do one lookup now and apply the result. Returns the place found, if any. */
    fun refresh(): Place? {
        for (lookup in lookups) {
            // Any exception from a lookup is treated the same as a null result.
            val place = try {
                lookup()
            } catch (_: Exception) {
                null
            }
            if (place != null) {
                _place.value = place
                save(place)
                if (isAuto) applyZone(place.timeZone)
                return place
            }
        }
        return null
    }

    /**
     * Set the process default time zone, which clock-derived formatting
     * such as `SimpleDateFormat` consults.
     */
    private fun applyZone(id: String) {
        if (!isKnownZone(id)) return
        // Skips the global write when the zone is already current.
        if (TimeZone.getDefault().id == id) return
        TimeZone.setDefault(TimeZone.getTimeZone(id))
    }

    /**
     * True only for a zone the platform can resolve. [TimeZone.getTimeZone]
     * hands back GMT for anything it does not recognize, so the resolved
     * id is compared against the one requested.
     */
    private fun isKnownZone(id: String): Boolean {
        if (id.isBlank()) return false
        // An unknown id resolves to "GMT" and fails this check, but "GMT" itself passes.
        return TimeZone.getTimeZone(id).id == id
    }

    private fun place(
        city: String,
        region: String,
        country: String,
        countryCode: String,
        lat: Double,
        lon: Double,
        timeZone: String,
    ): Place? {
        // An unusable zone makes this service count as failed, so the chain moves on.
        if (!isKnownZone(timeZone)) return null
        return Place(
            city = city.trim(),
            region = region.trim(),
            country = country.trim(),
            countryCode = countryCode.trim().uppercase(Locale.ROOT),
            lat = lat,
            lon = lon,
            timeZone = timeZone,
            checkedAt = System.currentTimeMillis(),
        )
    }

    // ─── The three services ──────────────────────────────────────

    /** https://ipwho.is — tried first. */
    private fun fetchIpWhoIs(): Place? {
        val json = getJson(
            (HostSettings.get("locationBase", null) ?: "https://ipwho.is") + "/?fields=success,city,region,country,country_code,latitude,longitude,timezone"
        )
        if (!json.optBoolean("success", false)) return null
        // ipwho.is nests the zone id inside a `timezone` object. Missing coordinates become 0.0
        // here and in the other services.
        return place(
            city = json.optString("city"),
            region = json.optString("region"),
            country = json.optString("country"),
            countryCode = json.optString("country_code"),
            lat = json.optDouble("latitude", 0.0),
            lon = json.optDouble("longitude", 0.0),
            timeZone = json.optJSONObject("timezone")?.optString("id").orEmpty(),
        )
    }

    /** https://ipapi.co — second in the chain. */
    private fun fetchIpApiCo(): Place? {
        val json = getJson((HostSettings.get("locationBase", null) ?: "https://ipapi.co") + "/json/")
        if (json.optBoolean("error", false)) return null
        return place(
            city = json.optString("city"),
            region = json.optString("region"),
            country = json.optString("country_name"),
            countryCode = json.optString("country_code"),
            lat = json.optDouble("latitude", 0.0),
            lon = json.optDouble("longitude", 0.0),
            timeZone = json.optString("timezone"),
        )
    }

    /** http://ip-api.com — last in the chain. */
    private fun fetchIpApiCom(): Place? {
        val json = getJson(
            (HostSettings.get("locationBase", null) ?: "http://ip-api.com") + "/json/" +
                "?fields=status,country,countryCode,regionName,city,lat,lon,timezone"
        )
        // ip-api.com reports failure through `status` rather than through the HTTP code.
        if (json.optString("status") != "success") return null
        return place(
            city = json.optString("city"),
            region = json.optString("regionName"),
            country = json.optString("country"),
            countryCode = json.optString("countryCode"),
            lat = json.optDouble("lat", 0.0),
            lon = json.optDouble("lon", 0.0),
            timeZone = json.optString("timezone"),
        )
    }

    /**
     * Last server-vs-device clock delta in milliseconds, taken from the
     * `Date` header of a lookup response. Null until a response carried
     * a usable `Date` header.
     */
    @Volatile
    var clockOffsetMs: Long? = null
        private set

    private fun getJson(url: String): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // Each timeout bounds one phase of one service, so a full chain of failures takes
            // roughly tens of seconds.
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("User-Agent", "RPOS/1.0.126")
            setRequestProperty("Accept", "application/json")
        }
        try {
            // Send and receive times bracket the server's `Date`, so the
            // offset is measured against their midpoint.
            val sentAt = System.currentTimeMillis()
            val code = conn.responseCode
            // `errorStream` can be null, in which case the text ends up empty.
            val body = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = body?.bufferedReader()?.use { it.readText() } ?: ""
            // The `Date` header has whole-second resolution; adding 500 ms
            // centres it within that second.
            val serverMillis = conn.date
            // `date` is 0 when the header is missing or unparseable, which leaves the previous
            // offset in place.
            if (serverMillis > 0) {
                // Worked example: sent at 10,000, received at 10,400, midpoint 10,200; a `Date` of
                // 12,000 gives 12,000 + 500 - 10,200 = 2,300 ms, meaning the server is ahead.
                clockOffsetMs = serverMillis + 500 - (sentAt + System.currentTimeMillis()) / 2
            }
            // Thrown only after the offset is taken, so an error response still updates the clock
            // offset. Its body is never parsed, and the throw sends the chain on to the next
            // service.
            if (code !in 200..299) throw IOException("HTTP $code")
            return JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    // ─── Persistence ──────────────────────────────────────────

    private fun save(p: Place) {
        // All fields are written in a single update, so `loadSaved` reads them back as one set.
        LocalStore.updateConfig(
            mapOf(
                "loc.city" to p.city,
                "loc.region" to p.region,
                "loc.country" to p.country,
                "loc.countryCode" to p.countryCode,
                "loc.lat" to p.lat.toString(),
                "loc.lon" to p.lon.toString(),
                "loc.timeZone" to p.timeZone,
                "loc.checkedAt" to p.checkedAt.toString(),
            )
        )
    }

    private fun loadSaved(): Place? {
        val c = LocalStore.loadConfig()
        val zone = c["loc.timeZone"].orEmpty()
        // A missing or unusable saved zone means nothing is seeded, and `place` stays null until a
        // lookup succeeds.
        if (!isKnownZone(zone)) return null
        return Place(
            city = c["loc.city"].orEmpty(),
            region = c["loc.region"].orEmpty(),
            country = c["loc.country"].orEmpty(),
            countryCode = c["loc.countryCode"].orEmpty(),
            lat = c["loc.lat"]?.toDoubleOrNull() ?: 0.0,
            lon = c["loc.lon"]?.toDoubleOrNull() ?: 0.0,
            timeZone = zone,
            checkedAt = c["loc.checkedAt"]?.toLongOrNull() ?: 0L,
        )
    }

    /** The current zone, whereabouts and clock offset as JSON, for the health report. */
    fun toHealthJson(): JSONObject {
        val o = JSONObject()
            .put("timeZone", activeZone())
            .put("utcOffset", offsetText())
            .put("systemTimeZone", systemZone)
            .put("autoTimeZone", isAuto)
        val p = _place.value
        if (p != null) {
            o.put("city", p.city)
                .put("region", p.region)
                .put("country", p.country)
                .put("countryCode", p.countryCode)
                .put("lat", p.lat)
                .put("lon", p.lon)
                .put("placeTimeZone", p.timeZone)
                .put("checkedAt", p.checkedAt)
        }
        // Integer division truncates toward zero, so 2,300 ms gives 2 and -1,500 ms gives -1.
        clockOffsetMs?.let { o.put("clockOffsetSec", it / 1000) }
        return o
    }

    /** The zone the process is presently running in, read live rather than cached. */
    fun activeZone(): String = TimeZone.getDefault().id

    /** "GMT-05:00" — the zone's current offset from GMT. */
    fun offsetText(zoneId: String = activeZone()): String {
        // The offset is taken at the current instant, so it includes daylight saving.
        val millis = TimeZone.getTimeZone(zoneId).getOffset(System.currentTimeMillis())
        val sign = if (millis < 0) "-" else "+"
        // For -18,000,000 ms this gives 300 minutes, which formats as "GMT-05:00". For +19,800,000
        // ms it gives 330 minutes, "GMT+05:30". A zero offset prints with "+".
        val total = kotlin.math.abs(millis) / 60_000
        return "GMT%s%02d:%02d".format(Locale.ENGLISH, sign, total / 60, total % 60)
    }
}
