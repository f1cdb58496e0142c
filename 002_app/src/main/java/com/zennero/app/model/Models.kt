/*
 * Prepares order lines for a printed bill and formats durations and clock times for display.
 */
package com.zennero.app.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lines merge only when item id, price and sign of quantity all match, so negative lines stay
 * apart from positive ones; first-seen order is kept.
 */
fun List<OrderItem>.mergedForBill(): List<OrderItem> {
    val out = mutableListOf<OrderItem>()
    this.forEach { line ->
        val i = out.indexOfFirst { it.menuItem.id == line.menuItem.id && it.menuItem.price == line.menuItem.price && (it.quantity < 0) == (line.quantity < 0) }
        if (i >= 0) out[i] = out[i].copy(quantity = out[i].quantity + line.quantity) else out += line
    }
    return out
}

/**
 * Each negative line cancels matching positive lines from the newest backwards. For example, +3,
 * +2 and -4 of one item leave a single line of 1. Unmatched negatives and zero lines are dropped.
 */
fun List<OrderItem>.netForBill(): List<OrderItem> {
    val out = mutableListOf<OrderItem>()
    this.filter { it.quantity > 0 }.forEach { out += it }
    this.filter { it.quantity < 0 }.forEach { neg ->
        var need = -neg.quantity
        for (i in out.indices.reversed()) {
            if (need <= 0) break
            val o = out[i]
            if (o.menuItem.id == neg.menuItem.id && o.menuItem.price == neg.menuItem.price) {
                val take = minOf(need, o.quantity)
                out[i] = o.copy(quantity = o.quantity - take)
                need -= take
            }
        }
    }
    return out.filter { it.quantity > 0 }
}

fun formatWait(ms: Long): String {
    val m = ms / 60_000
    return when {
        m < 1 -> "<1 min"
        m < 60 -> "$m min"
        else -> "${m / 60} h${if (m % 60 > 0) " ${m % 60} min" else ""}"
    }
}

fun formatClock(ms: Long): String = SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(Date(ms))
