/*
 * Turns picked days and times into local-time order ranges and shows them, for the order-history
 * date filter. OrderDateRangeDialog holds the calendar's day selection, which is in UTC midnights,
 * and four remembered hour and minute values. On Apply it passes them through localMillis to build
 * a half-open OrderDateRange. An existing range is fed back into the picker through utcMidnightOf.
 * TimeField is a button that opens a TimePicker and reports the chosen time through onPick, and
 * the label helpers format toExclusive - 1 so the last included minute is shown.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.zennero.app.model.BusinessDay
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.touchVerticalScroll
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Local millis of the calendar date of [utcDayMillis] at [hour]:[minute]; with [endOfMinute], the start of the next minute. */
private fun localMillis(utcDayMillis: Long, hour: Int, minute: Int, endOfMinute: Boolean): Long {
    // The picker's day values are UTC midnights, so the year, month and day are read in UTC;
    // reading them in a zone west of UTC would give the previous day.
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).also { it.timeInMillis = utcDayMillis }
    return Calendar.getInstance().apply {
        // getInstance starts at the current time, and clear() drops its seconds and milliseconds
        // so the result falls exactly on the minute.
        clear()
        set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), hour, minute, 0)
        // This makes the end minute inclusive in a half-open range: 23:59 on one day becomes 00:00
        // on the next, and Calendar carries the change over month and year ends.
        if (endOfMinute) add(Calendar.MINUTE, 1)
    }.timeInMillis
}

/**
 * A stable order time for filtering/grouping. Prefers [createdAt] when it is
 * positive; otherwise it recovers the time from the order id, whose created
 * stamp is `#ORD-yyMMdd-HHmmss`.
 */
fun orderTimeMillis(createdAt: Long, id: String): Long {
    // A createdAt of zero or less falls through to reading the time from the id.
    if (createdAt > 0) return createdAt
    // Only the prefix is matched, so any text after the six time digits is ignored, and an id
    // without the pattern gives 0.
    val m = Regex("^#ORD-(\\d{6})-(\\d{6})").find(id) ?: return 0
    return try {
        // Non-lenient parsing makes out-of-range fields such as month 13 throw, which gives 0
        // instead of rolling into a later date. The twelve digits are read in the default time
        // zone.
        val sdf = SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH).apply { isLenient = false }
        sdf.parse("${m.groupValues[1]}${m.groupValues[2]}")?.time ?: 0L
    } catch (e: Exception) {
        0L
    }
}

/** Start of the current business day. See [BusinessDay]. */
fun startOfToday(): Long = BusinessDay.startOfToday()

/** "dd MMM yyyy HH:mm - dd MMM yyyy HH:mm" for a custom range. */
fun orderDateRangeLabel(r: OrderDateRange): String {
    val fmt = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH)
    // Subtracting 1 ms shows the last included minute, so a range ending at 00:00 is shown as
    // 23:59 of the day before.
    return "${fmt.format(Date(r.from))} - ${fmt.format(Date(r.toExclusive - 1))}"
}

/** Compact form for a chip: "dd MMM" for a single day, else "dd MMM - dd MMM". */
fun orderDateRangeShort(r: OrderDateRange): String {
    val fmt = SimpleDateFormat("dd MMM", Locale.ENGLISH)
    val a = fmt.format(Date(r.from))
    val b = fmt.format(Date(r.toExclusive - 1))
    // When both ends format alike, only one day and month is shown.
    return if (a == b) a else "$a - $b"
}

/** A labelled time value (12-hour with am/pm in the picker, or 24-hour) that opens the Material [TimePicker]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeField(
    label: String,
    hour: Int,
    minute: Int,
    ampm: Boolean = false,
    onPick: (h: Int, m: Int) -> Unit,
) {
    // Each TimeField remembers its own open flag, so From and To open separate dialogs.
    var open by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { open = true }) {
        Text(
            "$label  " + if (ampm) BusinessDay.clock12(hour * 60 + minute) else "%02d:%02d".format(Locale.ENGLISH, hour, minute),
            fontSize = if (ampm) 15.sp else 13.sp,
            fontWeight = if (ampm) FontWeight.Bold else null,
        )
    }
    if (open) {
        // The state exists only while the dialog is shown, so every opening starts from the
        // current hour and minute, and is24Hour is the opposite of ampm.
        val state = rememberTimePickerState(initialHour = hour, initialMinute = minute, is24Hour = !ampm)
        // Only the confirm button calls onPick. Cancelling or tapping outside leaves the caller's
        // values unchanged.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { onPick(state.hour, state.minute); open = false }) { Text(T.current().OK) } },
            dismissButton = { TextButton(onClick = { open = false }) { Text(T.current().tCancel) } },
            text = { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { TimePicker(state) } },
        )
    }
}

/**
 * Date-range picker for the history. Pick a start and end day on the Material
 * calendar (without an end day the start day is used), then set the from / to
 * times. The range runs from the start time through the selected end minute;
 * if that would not be after the start, it covers a single minute.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDateRangeDialog(
    initial: OrderDateRange?,
    labels: (String) -> String,
    onApply: (OrderDateRange) -> Unit,
    onDismiss: () -> Unit,
) {
    // An existing range preselects its local days as the UTC midnights the picker expects. The end
    // uses toExclusive - 1, so a range ending at midnight selects the day before.
    val picker = rememberDateRangePickerState(
        initialSelectedStartDateMillis = initial?.let { utcMidnightOf(it.from) },
        initialSelectedEndDateMillis = initial?.let { utcMidnightOf(it.toExclusive - 1) },
    )
    // With no initial range, the times default to 00:00 through 23:59, which covers the whole
    // selected days.
    var fh by remember { mutableStateOf(initial?.let { Calendar.getInstance().apply { timeInMillis = it.from }.get(Calendar.HOUR_OF_DAY) } ?: 0) }
    var fm by remember { mutableStateOf(initial?.let { Calendar.getInstance().apply { timeInMillis = it.from }.get(Calendar.MINUTE) } ?: 0) }
    // These are taken from the last included millisecond, so th and tmi hold the inclusive end
    // minute that localMillis later moves past.
    var th by remember { mutableStateOf(initial?.let { Calendar.getInstance().apply { timeInMillis = it.toExclusive - 1 }.get(Calendar.HOUR_OF_DAY) } ?: 23) }
    var tmi by remember { mutableStateOf(initial?.let { Calendar.getInstance().apply { timeInMillis = it.toExclusive - 1 }.get(Calendar.MINUTE) } ?: 59) }
    // This is read on every recomposition, so Apply becomes enabled as soon as a start day is
    // picked.
    val startUtc = picker.selectedStartDateMillis
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.widthIn(max = 560.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        confirmButton = {
            TextButton(
                enabled = startUtc != null,
                onClick = {
                    if (startUtc != null) {
                        // With no end day picked, the start day is used and the range covers a
                        // single day.
                        val endUtc = picker.selectedEndDateMillis ?: startUtc
                        val from = localMillis(startUtc, fh, fm, endOfMinute = false)
                        val to = localMillis(endUtc, th, tmi, endOfMinute = true)
                        // If the end is not after the start (for example one day, From 18:00, To
                        // 09:00), the range becomes the one minute starting at from.
                        onApply(OrderDateRange(from, if (to > from) to else from + 60_000))
                    }
                },
            ) { Text(labels("Apply")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(labels("Cancel")) } },
        text = {
            Column(Modifier.touchVerticalScroll(rememberScrollState())) {
                // showModeToggle = false keeps the picker in calendar mode only.
                DateRangePicker(
                    state = picker,
                    modifier = Modifier.heightIn(max = 480.dp),
                    title = { Text(labels("Select dates"), modifier = Modifier.padding(14.dp)) },
                    showModeToggle = false,
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // onPick writes the remembered values, so the button recomposes with the new
                    // time, and the values are only used when Apply is pressed.
                    TimeField(labels("From"), fh, fm, onPick = { h, m -> fh = h; fm = m })
                    Spacer(Modifier.width(2.dp))
                    TimeField(labels("To"), th, tmi, onPick = { h, m -> th = h; tmi = m })
                }
            }
        },
    )
}

/** UTC-midnight of the local calendar date containing [localMillis] (the picker's native unit). */
private fun utcMidnightOf(localMillis: Long): Long {
    // The date fields are read in the default zone and rebuilt at UTC midnight, so the picker
    // marks the same date the user sees locally.
    val c = Calendar.getInstance().apply { timeInMillis = localMillis }
    return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        clear()
        set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
    }.timeInMillis
}
