package com.zennero.app.data

import com.zennero.app.model.OrderRecord
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The order backup round trip of data/ServerBackup against the backup server's stand-in. */
class ServerBackupTest {
    @Test
    fun `orders sent to the backup server come back and only unknown ids are missing`() {
        val server = stubs.Stubs.start(0)
        // The previous values (closed loopback ports, from the pom) come back afterwards.
        val before = server.settings().mapValues { (k, v) -> System.setProperty(k, v) }
        try {
            val order = OrderRecord(
                id = "o-1", source = "Dine In", itemsSummary = "2x Tea", totalAmount = "1.000",
                paymentMode = "Cash", isPaid = true, statusText = "Paid", timeAgo = "", createdAt = 1_700_000_000_000,
            )
            val sent = CompletableFuture<Boolean>()
            ServerBackup.sendOrdersNow("shop@test.example", "token", "pc-1", listOf(order)) { sent.complete(it) }
            assertEquals(true, sent.get(10, TimeUnit.SECONDS))

            val fetched = CompletableFuture<ServerBackup.OrderChanges?>()
            ServerBackup.fetchOrders("shop@test.example", "token", 0L) { fetched.complete(it) }
            assertEquals(listOf("o-1" to "1.000"), fetched.get(10, TimeUnit.SECONDS)!!.orders.map { it.id to it.totalAmount })

            assertEquals(listOf("o-2"), ServerBackup.missingOrders("shop@test.example", "token", listOf("o-1", "o-2")))
        } finally {
            server.stop()
            before.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }
        // With the server gone the call reports failure rather than an empty answer.
        assertNull(ServerBackup.missingOrders("shop@test.example", "token", listOf("o-1")))
    }
}
