/*
 * Maps timestamps and order ids onto business days that start at one minute-of-day boundary, which
 * is cached in boundaryMin. configure derives that boundary from the open and close settings.
 * startOfDay, dayKey, idDay and cashDayLabel all read the cached value, so they reflect new
 * settings only after configure runs. The separate clock helpers decide whether the shop is inside
 * its open window and format minute counts as 24-hour or 12-hour labels.
 */
package com.zennero.app.model

import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Single source of truth for the business-day boundary.
 *
 * When auto-close is enabled, the day is defined by open/close times: the boundary
 * sits at the midpoint of the closed gap between shift close and open.
 *
 * With auto-close off the boundary is 00:00 (pure calendar midnight).
 */
object BusinessDay {
    const val MINUTES_PER_DAY = 24 * 60

    /** Pure boundary function. */
    fun boundaryFor(on: Boolean, openMin: Int, closeMin: Int): Int {
        if (!on) return 0
        // The double modulo keeps negative remainders in 0..1439. For open 600 and close 120, the
        // gap is 480 and the boundary is 360; for open 1080 and close 1380, the gap is 1140 and
        // the boundary is 510. When open equals close, the boundary is closeMin.
        val gap = ((openMin - closeMin) % MINUTES_PER_DAY + MINUTES_PER_DAY) % MINUTES_PER_DAY
        return (closeMin + gap / 2) % MINUTES_PER_DAY
    }

    /** Cached boundary in minutes-of-day; call [configure] when settings change. */
    @Volatile
    var boundaryMin: Int = 0
        private set

    fun configure(on: Boolean, openMin: Int, closeMin: Int) {
        boundaryMin = boundaryFor(on, openMin, closeMin)
    }

    // ── Epoch-based day math (for millis timestamps) ───────────────────

    private fun at(millis: Long, minutes: Int): Calendar = Calendar.getInstance().apply {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, minutes / 60)
        set(Calendar.MINUTE, minutes % 60)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /** Start of the business day containing [millis] (boundary time of the same/previous calendar day). */
    fun startOfDay(millis: Long): Long {
        val c = at(millis, boundaryMin)
        // A boundary later than the timestamp means the day began yesterday: with a boundary of
        // 360, a sale at 03:00 belongs to the previous date's 06:00 start.
        if (c.timeInMillis > millis) c.add(Calendar.DAY_OF_MONTH, -1)
        return c.timeInMillis
    }

    /** Start of the business day containing now. */
    fun startOfToday(now: Long = System.currentTimeMillis()): Long = startOfDay(now)

    /** Boundary time on the calendar date of [dateMillis]. */
    fun startOfDate(dateMillis: Long): Long = at(dateMillis, boundaryMin).timeInMillis

    /** Start of the next business day. */
    fun nextDayStart(dayStart: Long): Long = Calendar.getInstance().apply {
        // Adding a calendar day rather than 86,400,000 ms keeps the same wall-clock time across a
        // daylight-saving change.
        timeInMillis = dayStart
        add(Calendar.DAY_OF_MONTH, 1)
    }.timeInMillis

    // ── Day keys ───────────────────────────────────────────────────────

    /** yyMMdd key of the business day containing [millis]. */
    fun dayKey(millis: Long): String = keyOf(Calendar.getInstance().apply { timeInMillis = startOfDay(millis) })

    /**
     * Locale.ENGLISH forces ASCII digits, and the year is reduced modulo 100.
     */
    private fun keyOf(c: Calendar) = String.format(
        Locale.ENGLISH,
        "%02d%02d%02d",
        c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
    )

    /** yyMMdd key embedded in an order id (`#ORD-yyMMdd-…`), shifted to the business day via its HHmm. */
    fun idDay(orderId: String): String? {
        val m = idRegex.find(orderId) ?: return null
        val (yy, mo, dd, hh, mi) = m.destructured
        // Absent time groups destructure to empty strings, so ids without HHmm keep their own
        // date.
        if (boundaryMin == 0 || hh.isEmpty() || mi.isEmpty()) return yy + mo + dd
        val minute = hh.toInt() * 60 + mi.toInt()
        // With a boundary of 360, an id stamped 0300 gives 180, which is below 360, so it falls on
        // the previous day.
        if (minute >= boundaryMin) return yy + mo + dd
        val prev = Calendar.getInstance().apply {
            // clear drops any time fields so only the date is set; the century is always taken as
            // 2000.
            clear()
            set(2000 + yy.toInt(), mo.toInt() - 1, dd.toInt())
            // Calendar rolls across month and year ends, so the first of a month steps back to the
            // previous month's last day.
            add(Calendar.DAY_OF_MONTH, -1)
        }
        return keyOf(prev)
    }

    private val idRegex = Regex("^#ORD-(\\d{2})(\\d{2})(\\d{2})-(\\d{2})?(\\d{2})?")

    /**
     * Business-day label for a stored timestamp. The raw label is a calendar
     * date, which buckets sales made after midnight under the NEXT day; shift
     * it to the business-day start so such a sale lands on its trading day.
     */
    fun cashDayLabel(timestamp: String): String {
        val raw = timestamp.substringBefore(" - ").trim()
        if (boundaryMin == 0) return raw
        return try {
            // The pattern needs a 12-hour time with AM/PM; a parse failure falls through to the
            // catch.
            val d = java.text.SimpleDateFormat("MMM dd, yyyy - hh:mm a", Locale.ENGLISH)
                .parse(timestamp.trim()) ?: return raw
            // The output uses the same form as the raw date part, so shifted and unshifted labels
            // group together.
            java.text.SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
                .format(Date(startOfDay(d.time)))
        } catch (e: Exception) {
            raw // unparseable timestamps keep their stored label
        }
    }

    // ── Clock helpers ──────────────────────────────────────────────────

    /**
     * Shop clock. Opens every day at [openMin] for [dutyMin] minutes, regardless
     * of the end-of-business boundary. Returns (open, msUntilNextFlip).
     */
    fun shopClock(openMin: Int, dutyMin: Int, now: Long = System.currentTimeMillis()): Pair<Boolean, Long> {
        val c = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, openMin / 60)
            set(Calendar.MINUTE, openMin % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (c.timeInMillis > now) c.add(Calendar.DAY_OF_MONTH, -1) // before today's open → still in yesterday's window
        val dur = dutyMin.toLong() * 60_000L
        val elapsed = now - c.timeInMillis
        // With open 600 and duty 720, 20:00 is 600 minutes in, so the shop is open with 120
        // minutes left; at 23:00 it is closed, and the next flip is the next day's 10:00.
        return if (elapsed < dur) true to (dur - elapsed)
        else false to (Calendar.getInstance().apply {
            timeInMillis = c.timeInMillis; add(Calendar.DAY_OF_MONTH, 1)
        }.timeInMillis - now)
    }

    /** Duty length that maps open/close onto the clock (collapses to 24h when equal). */
    fun dutyMinutes(openMin: Int, closeMin: Int): Int {
        // Open 1080 and close 120 give 480 minutes; equal times give 1440, so the shop is open all
        // day.
        val d = ((closeMin - openMin) % MINUTES_PER_DAY + MINUTES_PER_DAY) % MINUTES_PER_DAY
        return if (d == 0) MINUTES_PER_DAY else d
    }

    /**
     * The hour wraps with % 24, so 1440 prints as 00:00.
     */
    fun clock(min: Int): String =
        String.format(Locale.ENGLISH, "%02d:%02d", (min / 60) % 24, min % 60)

    /** 12-hour clock label (`6:00 PM`). */
    fun clock12(min: Int): String {
        val h = (min / 60) % 24
        // Hour 0 shows as 12 AM and hour 12 as 12 PM; 1110 minutes gives 6:30 PM.
        val h12 = if (h % 12 == 0) 12 else h % 12
        return String.format(Locale.ENGLISH, "%d:%02d %s", h12, min % 60, if (h < 12) "AM" else "PM")
    }
}
