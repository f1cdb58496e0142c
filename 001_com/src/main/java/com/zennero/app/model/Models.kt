package com.zennero.app.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Merge duplicate lines for the bill display only. */
fun List<OrderItem>.mergedForBill(): List<OrderItem> {
    val out = mutableListOf<OrderItem>()
    for (l in this) {
        // Lines merge only when id, unit price and sign all match, so a refund line never cancels
        // a sale here; the first occurrence keeps its position.
        val i = out.indexOfFirst {
            it.menuItem.id == l.menuItem.id &&
                it.menuItem.price == l.menuItem.price &&
                (it.quantity < 0) == (l.quantity < 0)
        }
        if (i >= 0) out[i] = out[i].copy(quantity = out[i].quantity + l.quantity) else out.add(l)
    }
    return out
}

/** Like [mergedForBill] but collapses refund (negative) lines into the sale lines
 *  so a refunded item nets out and shows once instead of as a pos + neg pair. */
fun List<OrderItem>.netForBill(): List<OrderItem> {
    val out = mutableListOf<OrderItem>()
    for (l in this) {
        val i = out.indexOfFirst {
            it.menuItem.id == l.menuItem.id &&
                it.menuItem.price == l.menuItem.price
        }
        if (i >= 0) out[i] = out[i].copy(quantity = out[i].quantity + l.quantity) else out.add(l)
    }
    // Fully refunded items net to zero and are dropped, and so is any item whose refunds exceed
    // its sales.
    return out.filter { it.quantity > 0 }
}

fun formatWait(ms: Long): String {
    // Integer division truncates, so 119_999 ms gives 1 min.
    val mins = ms / 60_000
    return when {
        mins < 1L -> "<1 min"
        mins < 60L -> "$mins min"   // whole number only — no fractional/decimal minutes
        else -> {
            val h = mins / 60
            val m = mins % 60
            // For example, 125 min gives "2 h 5 min" and 120 min gives "2 h".
            if (m > 0) "$h h $m min" else "$h h"
        }
    }
}

/**
 * Formats in the device's default time zone.
 */
fun formatClock(ms: Long): String =
    SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(Date(ms))
