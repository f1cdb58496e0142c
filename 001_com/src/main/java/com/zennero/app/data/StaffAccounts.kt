package com.zennero.app.data

import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.model.OrderRecord
import java.util.Locale

/**
 * The staff accounts ledger, built from the period's orders, the all-time
 * orders, the all-time cash handovers and the branch-drawer withdrawals.
 */
object StaffAccounts {

    const val BRANCH_DRAWER = "__branch_drawer__"

    /** Normalised per-person key — name + branch, case/space-insensitive. */
    private fun key(name: String, branchId: String): String =
        name.trim().lowercase(Locale.ROOT) + "|" + branchId

    /**
     * Build the ledger for the selected period.
     *  @param periodOrders the period-windowed orders
     *  @param allOrders    all orders, period-agnostic — cash on hand is walked across all time
     *  @param handovers    all-time cash handovers
     *  @param periodStart  the window start (inclusive)
     *  @param periodEnd    the window end (exclusive)
     *  @param mainName     branch label used when a person's branch id is blank
     *  @param staff        the roster
     *  @param drawerTakes  dated branch-drawer withdrawals
     */
    fun build(
        periodOrders: List<OrderRecord>,
        allOrders: List<OrderRecord>,
        handovers: List<CashHandover>,
        periodStart: Long,
        periodEnd: Long,
        mainName: String,
        staff: List<StaffMember>,
        drawerTakes: List<DrawerTake> = emptyList()
    ): List<StaffAccount> {
        // When two roster entries normalise to the same key, the last one wins.
        val staffKeys = staff.associateBy { key(it.name, it.branchId) }

        // Everyone who took or collected an order in the period.
        val names = LinkedHashMap<String, Pair<String, String>>()
        val branchNames = LinkedHashMap<String, String>()
        fun note(name: String, branchId: String, branchName: String) {
            if (name.isBlank()) return
            // The first spelling seen for a key is the one displayed.
            names.getOrPut(key(name, branchId)) { name.trim() to branchId }
            if (branchName.isNotBlank()) branchNames[branchId] = branchName
        }
        periodOrders.forEach { o ->
            note(o.servedBy, o.branchId, o.branchName)
            if (o.isPaid) note(o.collector, o.branchId, o.branchName)
        }

        // Cash balance per roster member, walked across all time:
        // cash intake adds, handovers and drawer takes subtract.
        val balance = LinkedHashMap<String, Double>()
        val settled = LinkedHashMap<String, MutableList<Pair<Long, Double>>>()
        // (time, order on a tie: 0 intake · 1 handover · 2 drawer take, action)
        val events = ArrayList<Triple<Long, Int, () -> Unit>>()
        // Cash on hand follows paidBy and only for roster keys. The received totals below follow
        // collector instead.
        allOrders.filter { it.isPaid && it.paidBy.isNotBlank() && key(it.paidBy, it.branchId) in staffKeys }
            .forEach { o ->
                val k = key(o.paidBy, o.branchId)
                val cash = SalesReportCalculator.amountIn(o, SalesReportCalculator.PaymentGroup.CASH)
                // putIfAbsent lets branch names taken from period orders win over ones from older
                // orders.
                if (o.branchName.isNotBlank()) branchNames.putIfAbsent(o.branchId, o.branchName)
                // The 0.0005 threshold treats floating-point residue below half a thousandth as
                // zero.
                if (cash > 0.0005) events.add(Triple(o.dayTime, 0) {
                    balance[k] = (balance[k] ?: 0.0) + cash
                })
            }
        handovers.filter { key(it.staff, it.branchId) in staffKeys }.forEach { h ->
            val k = key(h.staff, h.branchId)
            events.add(Triple(h.at, 1) {
                // A handover only removes what the person holds, so the balance never drops below
                // zero. The full handed amount is still what goes into settled.
                val take = minOf(balance[k] ?: 0.0, h.amount)
                balance[k] = (balance[k] ?: 0.0) - take
                settled.getOrPut(k) { mutableListOf() }.add(h.at to h.amount)
            })
        }
        drawerTakes.forEach { w ->
            events.add(Triple(w.at, 2) {
                // Draw the branch's positive balances down, largest first.
                var left = w.amount
                // Keys are "name|branchId", so the suffix match picks this branch's roster
                // balances. Whatever the withdrawal exceeds them by is dropped.
                balance.entries.filter { it.key.endsWith("|" + w.branchId) && it.value > 0.0005 }
                    .sortedByDescending { it.value }
                    .forEach { e ->
                        if (left <= 0.0005) return@forEach
                        val take = minOf(e.value, left)
                        // The filtered list holds the map's own entries, so setValue writes
                        // straight into balance.
                        e.setValue(e.value - take)
                        left -= take
                        settled.getOrPut(e.key) { mutableListOf() }.add(w.at to take)
                    }
            })
        }
        // Ties on time run intake, then handover, then drawer take, so a handover stamped the same
        // millisecond as a cash sale already sees that sale's cash. Every closure mutates the
        // shared balance and settled maps, so this single sorted pass is what fills them.
        events.sortedWith(compareBy({ it.first }, { it.second })).forEach { it.third() }

        // Roster members still holding cash are listed even without period activity.
        balance.forEach { (k, v) ->
            if (v > 0.0005 && k !in names) {
                staffKeys[k]?.let { names[k] = it.name.trim() to it.branchId }
            }
        }

        val handedAll = handovers.groupBy { key(it.staff, it.branchId) }

        return names.map { (k, v) ->
            val (name, branchId) = v
            val taken = periodOrders.filter { key(it.servedBy, it.branchId) == k }
            val paid = periodOrders.filter { it.isPaid && key(it.collector, it.branchId) == k }
            val isStaff = k in staffKeys
            // The handed-over figure counts settlements in [periodStart, periodEnd) only. Cash
            // still held is the all-time balance, and it is always zero for people not on the
            // roster.
            StaffAccount(
                name,
                branchId,
                branchNames[branchId] ?: if (branchId.isBlank()) mainName else branchId,
                taken.size,
                taken.filter { it.isPaid }.sumOf { SalesReportCalculator.amountOf(it) },
                paid.size,
                paid.sumOf { SalesReportCalculator.amountOf(it) },
                paidSum(paid, SalesReportCalculator.PaymentGroup.CASH),
                paidSum(paid, SalesReportCalculator.PaymentGroup.CARD),
                paidSum(paid, SalesReportCalculator.PaymentGroup.ONLINE),
                (settled[k] ?: emptyList()).filter { it.first in periodStart until periodEnd }.sumOf { it.second },
                if (isStaff) (balance[k] ?: 0.0).coerceAtLeast(0.0) else 0.0,
                handedAll[k]?.maxByOrNull { it.at },
                isStaff
            )
        }.sortedWith(
            compareByDescending<StaffAccount> { it.isStaff }
                .thenByDescending { it.cashToHandOver }
                .thenByDescending { it.received }
        )
    }

    /**
     * The moment (last handover time + 1) at which this person's cash balance
     * was last brought down to zero by a handover; 0 when that never happened.
     */
    fun clearedAt(name: String, branchId: String, allOrders: List<OrderRecord>, handovers: List<CashHandover>): Long {
        val k = key(name, branchId)
        val events = ArrayList<Pair<Long, Double>>()
        allOrders.filter { it.isPaid && it.paidBy.isNotBlank() && key(it.paidBy, it.branchId) == k }
            .forEach { o ->
                val cash = SalesReportCalculator.amountIn(o, SalesReportCalculator.PaymentGroup.CASH)
                if (cash > 0.0005) events.add(o.dayTime to cash)
            }
        handovers.filter { key(it.staff, it.branchId) == k }
            .forEach { events.add(it.at to -it.amount) }
        var balance = 0.0
        var cleared = 0L
        // Intake before handover on a tie.
        events.sortedWith(compareBy({ it.first }, { if (it.second < 0.0) 1 else 0 }))
            .forEach { (at, v) ->
                balance = (balance + v).coerceAtLeast(0.0)
                // Balance is clamped at zero as in build. Drawer takes are ignored here. Example:
                // 50 cash in at t=100 and 50 handed over at t=200 gives 201, so a window starting
                // there excludes that handover.
                if (v < 0.0 && balance <= 0.0005) cleared = at + 1
            }
        return cleared
    }

    /**
     * One person's account from [build]; when [build] doesn't list them,
     * an all-zero account carrying their latest handover.
     */
    fun forPerson(
        name: String,
        branchId: String,
        periodOrders: List<OrderRecord>,
        allOrders: List<OrderRecord>,
        handovers: List<CashHandover>,
        periodStart: Long,
        periodEnd: Long,
        mainName: String,
        staff: List<StaffMember>,
        drawerTakes: List<DrawerTake> = emptyList(),
    ): StaffAccount {
        val target = key(name, branchId)
        val account = build(periodOrders, allOrders, handovers, periodStart, periodEnd, mainName, staff, drawerTakes)
            .firstOrNull { key(it.staff, it.branchId) == target }
        // build already lists anyone active in the period or still holding cash. Otherwise the
        // fallback is an all-zero account labelled with mainName.
        if (account != null) return account
        val handed = handovers.filter { key(it.staff, it.branchId) == target }.maxByOrNull { it.at }
        return StaffAccount(
            name, branchId, mainName, 0, 0.0, 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, handed,
            staff.any { key(it.name, it.branchId) == target }
        )
    }

    /** Branch-drawer withdrawals logged in-app ("cw_<ms>" ids carry the timestamp). */
    fun drawerTakes(logs: List<CashWithdrawalRecord>, branchId: String): List<DrawerTake> =
        logs.mapNotNull { w ->
            val at = w.id.removePrefix("cw_").toLongOrNull() ?: return@mapNotNull null
            // Ids that don't parse to a timestamp, and amounts of zero or less, are skipped.
            if (w.amount > 0.0) DrawerTake(branchId, at, w.amount) else null
        }

    private fun paidSum(paid: List<OrderRecord>, g: SalesReportCalculator.PaymentGroup): Double =
        paid.sumOf { SalesReportCalculator.amountIn(it, g) }

}
