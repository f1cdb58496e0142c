package com.zennero.app.data

import com.zennero.app.model.PrinterUtils
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Discovery of attendance devices on the LAN. Runs two scans in parallel:
 *   • ZKTeco — TCP port 4370 connect-sweep of the local subnets.
 *   • Hikvision — via CameraFinder.scan(); only devices whose maker is
 *     Hikvision are kept.
 * Each hit is emitted as soon as it is found, deduplicated by ip.
 */
object TerminalFinder {

    fun scan(onFound: (FoundTerminal) -> Unit) {
        val seen = ConcurrentHashMap.newKeySet<String>()   // shared dedup across both scans
        // --- ZKTeco: sweep the subnets on port 4370 --------------------------
        val zk = Thread {
            val subnets = PrinterUtils.localSubnets().ifEmpty { listOf("192.168.1") }
            // Each /24 subnet yields hosts 1..254, so two subnets mean 508 connection attempts.
            val candidates = subnets.flatMap { net -> (1..254).map { "$net.$it" } }
            val pool = Executors.newFixedThreadPool(64)
            candidates.forEach { ip ->
                pool.submit {
                    try {
                        // A bare TCP connect within 600 ms counts as a hit. Nothing is read, so
                        // any service listening on port 4370 gets reported.
                        Socket().use { it.connect(InetSocketAddress(ip, 4370), 600) }
                        scanEmit(seen, onFound, FoundTerminal(
                            ip, 4370, TerminalClients.ZKTECO,
                            "ZKTeco / eSSL attendance machine"))
                    } catch (_: Exception) {}
                }
            }
            pool.shutdown()
            // Connects still pending after 25 s are abandoned, and shutdownNow interrupts them.
            pool.awaitTermination(25, TimeUnit.SECONDS)
            pool.shutdownNow()
        }.apply { start() }

        // --- Hikvision: keep only devices reported with the Hikvision maker
        try {
            CameraFinder.scan { c ->
                if (c.maker == "Hikvision") {
                    scanEmit(seen, onFound, FoundTerminal(
                        c.ip, c.port, TerminalClients.HIKVISION,
                        "Hikvision" + if (c.model.isBlank()) "" else " · ${c.model}"))
                }
            }
        } catch (_: Exception) {}

        // CameraFinder runs first on the calling thread. This join then waits at most 30 s more,
        // so scan can return while the sweep is still emitting.
        zk.join(30_000)   // wait for the TCP sweep to finish
    }

    /**
     * seen.add is atomic, so an ip found twice is emitted only once, by whichever finder gets
     * there first. onFound may run concurrently on pool threads.
     */
    private fun scanEmit(
        seen: java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean>,
        onFound: (FoundTerminal) -> Unit,
        t: FoundTerminal) { if (seen.add(t.ip)) onFound(t) }
}
