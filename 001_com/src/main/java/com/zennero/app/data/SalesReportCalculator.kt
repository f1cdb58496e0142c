package com.zennero.app.data

import com.zennero.app.model.OrderRecord

/**
 * Reporting aggregation for the Sales Reports feature.
 *
 * These sums describe sales entries (revenue recorded per payment mode). A mixed
 * payment (cash received + card taken) is split into its parts via
 * [OrderRecord.cardPart] so the cash and card buckets sum exactly to total sales.
 */
object SalesReportCalculator {

    enum class PaymentGroup { CASH, CARD, ONLINE, DUE }

    /**
     * Keeps only digits and '.', so "Rs 1,250.50" becomes 1250.5. A minus sign is dropped, and
     * text that still won't parse (such as "1.2.3" or an empty string) counts as 0.0.
     */
    fun amountOf(order: OrderRecord): Double =
        order.totalAmount.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0

    fun paymentGroup(mode: String): PaymentGroup {
        val m = mode.lowercase()
        return when {
            // Checked before "cash", so a mode containing both words counts as DUE. Any mode that
            // matches nothing, including an empty one, falls through to ONLINE.
            m.contains("due") -> PaymentGroup.DUE
            m.contains("cash") -> PaymentGroup.CASH
            m.contains("card") || m.contains("nfc") || m.contains("contactless") -> PaymentGroup.CARD
            else -> PaymentGroup.ONLINE
        }
    }

    /** Split an order into (group → amount) parts. Non-cash orders are a single part. */
    fun split(order: OrderRecord): List<Pair<PaymentGroup, Double>> {
        val total = amountOf(order)
        val group = paymentGroup(order.paymentMode)
        if (group == PaymentGroup.CASH && order.cardPart > 0.0) {
            // The card part is capped at the total so the cash part never goes negative. For
            // example, a total of 100 with cardPart 30 gives CASH 70 and CARD 30, while cardPart
            // 150 gives CASH 0 and CARD 100. cardPart is ignored unless the mode is cash.
            val card = order.cardPart.coerceAtMost(total)
            return listOf(PaymentGroup.CASH to (total - card), PaymentGroup.CARD to card)
        }
        return listOf(group to total)
    }

    /** Categorized sales-entry total of one order for one bucket. */
    fun amountIn(order: OrderRecord, group: PaymentGroup): Double =
        split(order).filter { it.first == group }.sumOf { it.second }

    fun build(orders: List<OrderRecord>, fromMillis: Long, toMillisExclusive: Long): SalesReport {
        // The range is half-open, so an order stamped exactly at toMillisExclusive falls into the
        // next period.
        val inRange = orders.filter {
            it.dayTime >= fromMillis && it.dayTime < toMillisExclusive
        }
        val paid = inRange.filter { it.isPaid }.sortedBy { it.dayTime }
        val pending = inRange.filter { it.isOpen }

        var cash = 0.0; var card = 0.0; var online = 0.0; var due = 0.0
        paid.forEach { o ->
            split(o).forEach { (group, amt) ->
                when (group) {
                    PaymentGroup.CASH -> cash += amt
                    PaymentGroup.CARD -> card += amt
                    PaymentGroup.ONLINE -> online += amt
                    PaymentGroup.DUE -> due += amt
                }
            }
        }

        // Lines are merged by exact name, so differently spelled names stay as separate rows.
        val byItem = paid.flatMap { it.itemsList }
            .groupBy { it.name }
            .map { (name, recs) ->
                ItemSale(
                    name = name,
                    quantity = recs.sumOf { it.quantity },
                    amount = recs.sumOf { it.totalPrice }
                )
            }
            .sortedWith(compareByDescending<ItemSale> { it.quantity }.thenByDescending { it.amount })

        return SalesReport(
            fromMillis = fromMillis,
            toMillisExclusive = toMillisExclusive,
            paidOrders = paid,
            pendingCount = pending.size,
            pendingAmount = pending.sumOf { amountOf(it) },
            grossSales = cash + card + online + due,
            taxCollected = paid.sumOf { it.taxAmount },
            cashSales = cash,
            cardSales = card,
            onlineSales = online,
            dueSales = due,
            itemSales = byItem,
            undatedOrders = orders.count { it.createdAt <= 0L }
        )
    }
}
