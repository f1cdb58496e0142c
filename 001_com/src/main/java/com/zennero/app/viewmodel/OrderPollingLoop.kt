package com.zennero.app.viewmodel

import com.zennero.app.data.ServerBackup
import com.zennero.app.model.OrderRecord
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** Polls for order changes every second and publishes the merged order set. */
internal suspend fun orderPollingLoop(
    onReset: (Long, String) -> Unit,
    onOrdersUpdated: (List<OrderRecord>) -> Unit,
    email: String
) {
    // Orders keyed by id; each change set is merged in and the result re-sorted.
    val byId = linkedMapOf<String, OrderRecord>()
    val since = Ref.LongRef()
    var first = true
    while (true) {
        // A fetch that takes over 30 seconds is dropped and retried after the one-second delay.
        val changes = withTimeoutOrNull(30_000) { fetchOrderChanges(email, since) }
        if (changes != null) {
            for (r in changes.orders) { byId[r.id] = r }
            val removed = changes.deleted.filter { id ->
                changes.orders.none { it.id == id } && byId.remove(id) != null
            }
            // The next poll overlaps the last 5 seconds, e.g. now 100000 gives since 95000; it
            // never drops below 1.
            since.element = maxOf(1L, changes.now - 5000)
            // A positive resetAt reports a reset on the server.
            if (changes.resetAt > 0) onReset(changes.resetAt, changes.resetWhat)
            // The first poll always publishes, even when empty; later polls publish only on a
            // change.
            if (first || changes.orders.isNotEmpty() || removed.isNotEmpty()) {
                first = false
                onOrdersUpdated(byId.values.sortedByDescending { it.createdAt })
            }
        }
        delay(1000)
    }
}
