@file:JvmName("ReceiptLayoutKt")

package com.zennero.app.model

/**
 * Watermark glyph at (x, y): a dot on every fourth row and every fourth column,
 * with alternate dot rows shifted by two columns.
 */
fun watermarkDot(x: Int, y: Int): Boolean =
    y % 4 == 0 && x % 4 == (y / 4 % 2) * 2

/**
 * Derive the printable KOT lines for a FULL (non-delta) kitchen ticket by
 * comparing the cart's current snapshot against what was already sent to the
 * kitchen (`sent`: lowercased menu-item name -> qty already on a prior KOT).
 * Returned quantities print as an explicit CANCELLED negative line. Unchanged
 * and cancelled lines come first, followed by the NEW lines.
 */
fun fullKotLines(
    cart: List<OrderItem>,
    sent: Map<String, Int>
): List<Pair<OrderItem, KotMark>> {
    val added = ArrayList<Pair<OrderItem, KotMark>>()
    val body = ArrayList<Pair<OrderItem, KotMark>>()
    cart.groupBy { it.menuItem.name.lowercase() }.forEach { (key, lines) ->
        val active = lines.filter { it.quantity > 0 }.sumOf { it.quantity }
        val removed = lines.filter { it.quantity < 0 }.sumOf { -it.quantity }
        // Copy attributes from an active line when there is one; groupBy never yields an empty
        // group, so first() cannot fail.
        val template = lines.firstOrNull { it.quantity > 0 } ?: lines.first()
        val prevActive = sent[key] ?: 0
        // Fewer active than already sent yields no NEW line instead of a negative one.
        val newActive = (active - prevActive).coerceAtLeast(0)
        // Cancellations come out of the already-sent count: active 5, removed 1, sent 3 gives NEW
        // 2, NORMAL 2, CANCELLED 1.
        val oldActive = (active - newActive - removed).coerceAtLeast(0)
        if (oldActive > 0) body.add(template.copy(quantity = oldActive) to KotMark.NORMAL)
        if (removed > 0) body.add(template.copy(quantity = -removed) to KotMark.CANCELLED)
        if (newActive > 0) added.add(template.copy(quantity = newActive) to KotMark.NEW)
    }
    return body + added
}

/**
 * Position of [orderId] among the orders that share its `#ORD-<6 digits>-`
 * prefix, ordered by id. A number already stored for the id wins; a computed
 * one is remembered. "" when the id has no recognizable prefix.
 */
fun dailyOrderNo(orderId: String, allIds: Collection<String>): String {
    OrderNumbers.stored(orderId).let { if (it.isNotBlank()) return it }
    val prefix = Regex("""^#ORD-(\d{6})-""").find(orderId)?.groupValues?.get(1) ?: return ""
    // Adding orderId guarantees indexOf finds it, so numbering starts at 1, never 0.
    val sameDay = (allIds + orderId).filter {
        it.startsWith("#ORD-$prefix-")
    }.distinct().sorted()
    val no = (sameDay.indexOf(orderId) + 1).toString()
    OrderNumbers.remember(orderId, no, overwrite = false)
    return no
}

/**
 * Batch form of [dailyOrderNo]: groups the ids by their day prefix and numbers
 * each day's ids in sorted order, reusing any number already stored and
 * remembering the ones it computes.
 */
fun dailyOrderNumbers(ids: Collection<String>): Map<String, String> {
    val out = HashMap<String, String>(ids.size)
    ids.filter { it.startsWith("#ORD-") }.distinct()
        .groupBy { Regex("""^#ORD-(\d{6})-""").find(it)?.groupValues?.get(1) }
        .forEach { (prefix, list) ->
            if (prefix != null) list.sorted().forEachIndexed { i, id ->
                val stamped = OrderNumbers.stored(id)
                // Index i is 0-based, so computed numbers start at 1.
                out[id] = stamped.ifBlank { (i + 1).toString().also {
                    OrderNumbers.remember(id, it, overwrite = false) } }
            }
        }
    return out
}
