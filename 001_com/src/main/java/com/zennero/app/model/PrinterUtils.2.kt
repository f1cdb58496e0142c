package com.zennero.app.model

import com.zennero.app.data.WindowsPrinters
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object PrinterUtils {

    // Factory-default printer IP addresses.
    private val factoryPrinterIps = listOf(
        "192.168.123.100",
        "192.168.1.87",
        "192.168.0.87",
        "192.168.192.168",
        "192.168.0.100",
        "192.168.1.100",
        "10.10.10.100"
    )

    // Splits "host" or "host:port" into (host, port), null when malformed.
    fun hostPort(address: String): Pair<String, Int>? {
        // An IPv6 literal splits into more than two parts and yields null.
        val parts = address.trim().split(":")
        val host = parts.getOrNull(0)?.trim().orEmpty()
        if (host.isEmpty() || parts.size > 2) return null
        // Port 9100 when none is given. The port is not range-checked, so "h:99999" passes here
        // and fails later when InetSocketAddress rejects it.
        val port = if (parts.size == 2) parts[1].trim().toIntOrNull() ?: return null else 9100
        return host to port
    }

    /**
     * Normalise a printer address to a canonical "host:port" form.
     * Empty, USB / PORT and Windows entries are returned as-is.
     */
    fun normalizeAddress(address: String): String {
        val a = address.trim()
        // The substring checks ignore case and look anywhere in the address, so any address
        // containing "port" or "usb" is passed through.
        if (a.isEmpty() || a.contains("USB", true) || a.contains("PORT", true) ||
            WindowsPrinters.isWindowsAddress(a)) return a
        val (host, port) = hostPort(a) ?: return a
        return "$host:$port"
    }

    /** Quick online check. Windows printers report spooler state; IP printers a TCP connect. */
    fun checkPrinterOnlineStatus(address: String): Boolean {
        if (WindowsPrinters.isWindowsAddress(address))
            return WindowsPrinters.isWorking(WindowsPrinters.nameOf(address))
        // Reported online without any check.
        if (address.contains("USB", ignoreCase = true) || address.contains("PORT", ignoreCase = true)) return true
        return try {
            val (host, port) = hostPort(address) ?: return false
            val socket = java.net.Socket()
            socket.connect(java.net.InetSocketAddress(host, port), 1000)
            socket.close()
            true
        } catch (e: Exception) { false }
    }

    /**
     * Check many printer addresses for reachability CONCURRENTLY and return the
     * reachable subset. TCP printers (ip / ip:port) are probed on port 9100 or an
     * explicit port; Windows, USB and PORT addresses, and addresses that can't be
     * parsed, are treated as reachable. Each result is awaited for at most
     * [timeoutMs] + 400 ms.
     */
    fun reachableNow(addresses: List<String>, timeoutMs: Int = 700): Set<String> {
        // Each address is probed once. The pool is capped at 8 threads, so with 20 addresses the
        // last 12 wait in the queue.
        val list = addresses.distinct()
        if (list.isEmpty()) return emptySet()
        val pool = java.util.concurrent.Executors.newFixedThreadPool(list.size.coerceAtMost(8))
        val futures = list.map { a ->
            a to pool.submit(java.util.concurrent.Callable {
                // Returned as reachable without any probe.
                if (WindowsPrinters.isWindowsAddress(a) || a.contains("USB", true) || a.contains("PORT", true))
                    return@Callable true
                val (host, port) = hostPort(a) ?: return@Callable true
                try {
                    java.net.Socket().use { it.connect(java.net.InetSocketAddress(host, port), timeoutMs) }
                    true
                } catch (_: Exception) { false }
            })
        }
        pool.shutdown()
        val up = HashSet<String>()
        futures.forEach { (a, f) ->
            try { if (f.get(timeoutMs + 400L, java.util.concurrent.TimeUnit.MILLISECONDS)) up.add(a) }
            catch (_: Exception) {}
        }
        // Interrupts probes still running once every get has returned.
        pool.shutdownNow()
        return up
    }

    /** IPv4 /24 prefixes ("a.b.c") of every usable local network interface. */
    fun localSubnets(): List<String> = try {
        java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { it.interfaceAddresses }
            .mapNotNull { ia ->
                val a = ia.address as? java.net.Inet4Address ?: return@mapNotNull null
                if (a.isLinkLocalAddress || a.isLoopbackAddress) null
                else a.hostAddress?.substringBeforeLast('.')
            }
            .distinct()
    } catch (e: Exception) { emptyList() }

    /**
     * Scans the network for open port 9100.
     * Returns list of IP:Port addresses that are reachable.
     */
    fun scanLocalNetwork(): List<String> {
        // Falls back to 192.168.1 when no usable interface is found.
        val subnets = localSubnets().ifEmpty { listOf("192.168.1") }
        // Start at .1 (not .0): .0 is a network address.
        val candidates = subnets.flatMap { net -> (1..254).map { "$net.$it" } }.distinct()

        val pool = Executors.newFixedThreadPool(64)
        val results = candidates.map { ip ->
            pool.submit(java.util.concurrent.Callable<String?> {
                try {
                    java.net.Socket().use { it.connect(java.net.InetSocketAddress(ip, 9100), 600) }
                    "$ip:9100"
                } catch (e: Exception) { null }
            })
        }
        pool.shutdown()
        // Bound the total scan to 20 seconds.
        pool.awaitTermination(20, TimeUnit.SECONDS)
        pool.shutdownNow()
        // Only finished probes count. Anything still pending after 20 s is dropped, and the order
        // follows the candidate list.
        return results.mapNotNull { f -> try { if (f.isDone) f.get() else null } catch (e: Exception) { null } }
    }

    /**
     * Connects to the target network or Windows printer and sends raw ESC/POS bytes.
     */
    fun sendPrintData(address: String, content: String): Boolean {
        if (WindowsPrinters.isWindowsAddress(address)) {
            val init = byteArrayOf(0x1B, 0x40, 0x1B, 0x32) // init + line spacing
            // Encoding as US_ASCII turns every non-ASCII character into '?'.
            val body = content.replace("\r\n", "\n").replace("\r", "\n").toByteArray(Charsets.US_ASCII)
            val cut = byteArrayOf(0x1D, 0x56, 0x41, 0x00) // partial cut + feed
            return WindowsPrinters.printRaw(WindowsPrinters.nameOf(address), init + body + cut)
        }
        if (address.contains("USB", ignoreCase = true) || address.contains("PORT", ignoreCase = true)) {
            // Nothing is sent, yet success is reported.
            return true
        }
        return try {
            val (host, port) = hostPort(address) ?: return false
            val socket = java.net.Socket()
            // Single connect attempt with a 2 s timeout, with no retry, unlike connectedSocket.
            socket.connect(java.net.InetSocketAddress(host, port), 2000)
            val outputStream = socket.getOutputStream()
            
            val initCommand = byteArrayOf(0x1B, 0x40, 0x1B, 0x32) // Initialize Printer + Line Spacing
            val cutCommand = byteArrayOf(0x1D, 0x56, 0x41, 0x00) // Partial Cut + line feed
            
            // Normalise line endings to LF (\n)
            val cleanContent = content.replace("\r\n", "\n").replace("\r", "\n")
            
            outputStream.write(initCommand)
            outputStream.write(cleanContent.toByteArray(Charsets.US_ASCII))
            outputStream.write(cutCommand)
            outputStream.flush()
            outputStream.close()
            socket.close()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /** Short self-test page with the printer details and the current time. */
    fun generateTestPageText(printerName: String, address: String, station: String): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val now = sdf.format(Date())
        return """
            ==========================================
                          RPOS
                     TEST PAGE PRINTED OK
            ==========================================
            Printer Name : $printerName
            IP Address   : $address
            Station      : $station
            Time         : $now
            Status       : ONLINE & READY
            ------------------------------------------
                     Thank you for using RPOS
            ==========================================
        """.trimIndent()
    }

    /**
     * Generates a plain-text invoice layout sized to the paper width.
     * Item notes are reduced to printable ASCII characters.
     */
    fun generateInvoiceText(
        orderId: String,
        tableName: String,
        cartItems: List<OrderItem>,
        subtotal: Double,
        taxAmount: Double,
        discountAmount: Double,
        grandTotal: Double,
        restaurantName: String = "RPOS Store",
        arabicName: String = "",
        branchName: String = "",
        phone: String = "",
        taxId: String = "",
        footerNote: String = "THANK YOU!",
        taxPercentage: Double = 0.0,
        paperWidth: String = "58mm"
    ): String {
        // Any width string containing "80" gives 42 columns; everything else gives 32.
        val isWide = paperWidth.contains("80")
        val colWidth = if (isWide) 42 else 32

        val sdf = SimpleDateFormat("dd/MM/yyyy HH : mm", Locale.ENGLISH)
        val now = sdf.format(Date())
        val divider = "-".repeat(colWidth) + "\n"

        // Clean table string
        val cleanTable = if (tableName.isBlank()) "Takeaway" else tableName
        // "#ORD-1042" becomes "1042"; every other '#' is dropped too.
        val cleanOrderId = orderId.replace("#ORD-", "").replace("#", "")

        val sb = StringBuilder()

        // 1. Header: Client Name (Centered)
        if (arabicName.isNotBlank()) {
            // Centering pads to (colWidth + length) / 2. "RPOS Store" (10 chars) on 32 columns
            // pads to 21, which is 11 leading spaces. Text longer than the line gets no padding.
            sb.append(arabicName.padStart((colWidth + arabicName.length) / 2, ' ')).append("\n")
        }
        sb.append(restaurantName.padStart((colWidth + restaurantName.length) / 2, ' ')).append("\n")
        if (branchName.isNotBlank()) {
            sb.append(branchName.padStart((colWidth + branchName.length) / 2, ' ')).append("\n")
        }
        if (phone.isNotBlank()) {
            val phoneStr = "GSM $phone"
            sb.append(phoneStr.padStart((colWidth + phoneStr.length) / 2, ' ')).append("\n")
        }
        if (taxId.isNotBlank()) {
            val crStr = "C.R $taxId"
            sb.append(crStr.padStart((colWidth + crStr.length) / 2, ' ')).append("\n")
        }
        sb.append(divider)

        // 2. Order ID & Table (Left & Right Justified)
        val left1 = "Order ID: $cleanOrderId"
        val right1 = cleanTable
        val spaces1 = colWidth - (left1.length + right1.length)
        // At least one space separates the parts. "Order ID: 1234" (14) plus "Table 5" (7) on 32
        // columns gets 11 spaces. An overlong pair runs past colWidth.
        sb.append(left1).append(if (spaces1 > 0) " ".repeat(spaces1) else " ").append(right1).append('\n')
        sb.append("Date: $now\n")
        sb.append(divider)

        // 3. Itemized List (Two lines per item to leave enough space for names)
        cartItems.forEach { item ->
            val isReturn = item.quantity < 0
            val displayName = (if (isReturn) "RETURN: " else "") + item.menuItem.name
            // Three decimals, e.g. 1.5 prints as "1.500".
            val totalPriceStr = String.format(Locale.ENGLISH, "%.3f", item.totalPrice)

            // Line 1: Item Name
            sb.append("${displayName}\n")
            
            // Line 2: Qty and Price
            val qStr = item.quantity.toString()
            val priceStr = "OMR $totalPriceStr"
            // The 2 covers the two-space indent before the quantity.
            val lineSpacing = colWidth - (qStr.length + priceStr.length + 2)
            sb.append("  $qStr").append(if (lineSpacing > 0) " ".repeat(lineSpacing) else " ").append(priceStr + "\n")

            // Modifiers / Notes (reduced to printable ASCII)
            if (item.notes.isNotBlank()) {
                // Keeps codes 32–126 only. A note made entirely of other characters becomes blank
                // and is skipped.
                val cleanedNote = item.notes.filter { it.code in 32..126 }
                if (cleanedNote.isNotBlank()) {
                    sb.append("  Note: $cleanedNote\n")
                }
            }
            sb.append(divider)
        }

        // 4. Totals Footer
        fun printTotalLine(label: String, amount: Double) {
            val valStr = "OMR " + String.format(Locale.ENGLISH, "%.3f", amount)
            val s = colWidth - (label.length + valStr.length)
            sb.append(label).append(if (s > 0) " ".repeat(s) else " ").append(valStr).append('\n')
        }

        printTotalLine("Subtotal", subtotal)
        // The discount prints negative, e.g. 0.5 gives "OMR -0.500".
        if (discountAmount > 0.0) printTotalLine("Discount", -discountAmount)
        if (taxAmount > 0.0) {
            // %.0f rounds the rate, e.g. 5.0 gives "VAT 5%".
            val vatLabel = if (taxPercentage > 0) "VAT ${String.format(Locale.ENGLISH, "%.0f", taxPercentage)}%" else "VAT"
            printTotalLine(vatLabel, taxAmount)
        }
        printTotalLine("TOTAL", grandTotal)
        sb.append(divider)

        // 5. Footer Notes (Centered)
        sb.append(footerNote.padStart((colWidth + footerNote.length) / 2, ' ')).append("\n")
        sb.append("\n\n\n") // Feed paper for tear-off

        return sb.toString()
    }

    /**
     * Streamlined KOT/Kitchen order slip format.
     */
    fun generateKotText(
        orderId: String,
        tableName: String,
        stationName: String,
        cartItems: List<OrderItem>,
        paperWidth: String = "58mm"
    ): String {
        val isWide = paperWidth.contains("80")
        val colWidth = if (isWide) 42 else 32

        val sdf = SimpleDateFormat("dd/MM/yyyy HH : mm", Locale.ENGLISH)
        val now = sdf.format(Date())
        val divider = "-".repeat(colWidth) + "\n"

        val cleanTable = if (tableName.isBlank()) "Takeaway" else tableName
        val cleanOrderId = orderId.replace("#ORD-", "").replace("#", "")

        val sb = StringBuilder()
        val kotTitle = "Kitchen KOT"
        sb.append(kotTitle.padStart((colWidth + kotTitle.length) / 2, ' ')).append("\n")
        sb.append(divider)

        val l1 = "Order ID: $cleanOrderId"
        val r1 = cleanTable
        val sp1 = colWidth - (l1.length + r1.length)
        sb.append(l1).append(if (sp1 > 0) " ".repeat(sp1) else " ").append(r1).append('\n')
        sb.append("Date: $now\n")
        sb.append(divider)

        cartItems.forEach { item ->
            val isReturn = item.quantity < 0
            val name = (if (isReturn) "RETURN: " else "") + item.menuItem.name
            val totalStr = String.format(Locale.ENGLISH, "%.3f", item.totalPrice)

            sb.append("$name\n")
            val qStr = item.quantity.toString()
            val totStr = "OMR $totalStr"
            // Same layout as the invoice item line; the 2 covers the indent.
            val sp2 = colWidth - (qStr.length + totStr.length + 2)
            sb.append("  $qStr").append(if (sp2 > 0) " ".repeat(sp2) else " ").append(totStr + "\n")

            if (item.notes.isNotBlank()) {
                val cleanedNote = item.notes.filter { it.code in 32..126 }
                if (cleanedNote.isNotBlank()) {
                    sb.append("  Note: $cleanedNote\n")
                }
            }
            sb.append(divider)
        }

        sb.append("\n\n\n\n") // Feed for tear
        return sb.toString()
    }

    // ── Raster graphics (picture-printing mode) ───────────────────────────

    /** Picks the picture encoding per printer address: "Raster" or "Bands". */
    var styleLookup: (String) -> String = { "Bands" }

    // Band-mode (ESC *): one 24-dot bit-image band per printed line.
    fun monoImageToEscPosBands(img: MonoImage): ByteArray {
        val out = ByteArrayOutputStream()
        val w = img.width
        // Line spacing of exactly 24 so the bands interlock seamlessly.
        out.write(byteArrayOf(0x1B, 0x33, 24))
        var top = 0
        while (top < img.height) {
            // Width goes low byte first: w = 384 sends 0x80, 0x01.
            out.write(byteArrayOf(0x1B, 0x2A, 33, (w and 0xFF).toByte(), (w shr 8 and 0xFF).toByte()))
            // Three bytes per column make 24 vertical dots, with the top dot in the high bit.
            val band = ByteArray(w * 3)
            for (x in 0 until w) {
                for (k in 0 until 3) {
                    var b = 0
                    for (bit in 0 until 8) {
                        val y = top + k * 8 + bit
                        // Rows past the image stay blank. A height of 50 gives 3 bands, the last
                        // holding 2 real rows.
                        if (y < img.height && img.dots[y * w + x]) b = b or (0x80 shr bit)
                    }
                    band[x * 3 + k] = b.toByte()
                }
            }
            out.write(band)
            // The line feed advances by the 24-dot spacing set above.
            out.write(0x0A)
            top += 24
        }
        out.write(byteArrayOf(0x1B, 0x32)) // restore default line spacing
        return out.toByteArray()
    }

    /** Picture bytes in the style chosen for the printer at this address. */
    fun pictureBytes(address: String, img: MonoImage): ByteArray =
        if (styleLookup(address) == "Raster") monoImageToEscPosRasterBlocks(img)
        else monoImageToEscPosBands(img)

    // GS v 0 raster, sliced into blocks of up to 64 rows.
    fun monoImageToEscPosRasterBlocks(img: MonoImage): ByteArray {
        val out = ByteArrayOutputStream()
        val w = img.width
        // Rows are padded to whole bytes: width 380 gives 48 bytes, with the last 4 bits blank.
        val widthBytes = (w + 7) / 8
        val block = 64
        var top = 0
        while (top < img.height) {
            // A height of 150 goes out as blocks of 64, 64 and 22 rows.
            val rows = minOf(block, img.height - top)
            out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00,
                (widthBytes and 0xFF).toByte(), (widthBytes shr 8 and 0xFF).toByte(),
                (rows and 0xFF).toByte(), (rows shr 8 and 0xFF).toByte()))
            val data = ByteArray(widthBytes * rows)
            for (r in 0 until rows) {
                val y = top + r
                for (xByte in 0 until widthBytes) {
                    var b = 0
                    for (bit in 0 until 8) {
                        val x = xByte * 8 + bit
                        // The x < w guard keeps the padding bits blank.
                        if (x < w && img.dots[y * w + x]) b = b or (0x80 shr bit)
                    }
                    data[r * widthBytes + xByte] = b.toByte()
                }
            }
            out.write(data)
            top += rows
        }
        return out.toByteArray()
    }

    // Plain GS v 0 raster as a single full-height block.
    fun monoImageToEscPosRaster(img: MonoImage): ByteArray {
        val widthBytes = (img.width + 7) / 8
        // The whole image goes out as one block, its height in two bytes, low first.
        val height = img.height
        val header = byteArrayOf(
            0x1D, 0x76, 0x30, 0x00,
            (widthBytes and 0xFF).toByte(), (widthBytes shr 8 and 0xFF).toByte(),
            (height and 0xFF).toByte(), (height shr 8 and 0xFF).toByte()
        )
        val data = ByteArray(widthBytes * height)
        for (y in 0 until height) {
            for (xByte in 0 until widthBytes) {
                var b = 0
                for (bit in 0 until 8) {
                    val x = xByte * 8 + bit
                    if (x < img.width && img.dots[y * img.width + x]) b = b or (0x80 shr bit)
                }
                data[y * widthBytes + xByte] = b.toByte()
            }
        }
        return header + data
    }

    // ── Printer mutex: serialize jobs per printer ─────────────────────────
    // Maintenance, cash-drawer and raster print jobs hold the printer's lock
    // while they run, so two of them never overlap on one device.
    private val locks = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.locks.ReentrantLock>()
    private fun <T> withPrinter(address: String, block: () -> T): T {
        val lock = locks.getOrPut(address.trim().lowercase()) { java.util.concurrent.locks.ReentrantLock() }
        // Never wait forever behind a stuck print: after 25 s the block runs
        // without the lock.
        val got = try { lock.tryLock(25, java.util.concurrent.TimeUnit.SECONDS) } catch (_: InterruptedException) { false }
        // Unlock only what was acquired. The lock is reentrant, so a nested withPrinter on the
        // same thread re-enters instead of waiting.
        return try { block() } finally { if (got) lock.unlock() }
    }

    private val lastJobAt = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** Stamp the job time, then pause 250 ms while the caller still holds
     *  the printer's lock, so the next job starts after a short settle. */
    private fun touched(address: String) {
        lastJobAt[address.trim().lowercase()] = System.currentTimeMillis()
        try { Thread.sleep(250L) } catch (_: InterruptedException) {}
    }

    // Connects the socket; closes it when the connect fails.
    private fun connect(sock: java.net.Socket, ip: String, port: Int, timeoutMs: Int) {
        try {
            sock.connect(java.net.InetSocketAddress(ip, port), timeoutMs)
        } catch (e: Exception) {
            // Close the unconnected socket before rethrowing, so the caller has nothing left to
            // close.
            try { sock.close() } catch (_: Exception) {}
            throw e
        }
    }

    // Opens a connected socket, retrying once after 800 ms when the first attempt fails.
    private fun connectedSocket(ip: String, port: Int, timeoutMs: Int): java.net.Socket =
        try {
            java.net.Socket().also { connect(it, ip, port, timeoutMs) }
        } catch (e: Exception) {
            // The 800 ms pause is not guarded against interrupts. A second connect failure goes to
            // the caller. Worst case: 2000 + 800 + 2000 ms.
            Thread.sleep(800)
            java.net.Socket().also { connect(it, ip, port, timeoutMs) }
        }

    /**
     * Sends a master reset ("ESC @") to a printer that has been idle for 60+
     * seconds, on the same mutex as real prints. Windows printers get their
     * spooler queue cleared first. Returns false when the reset could not be
     * delivered; printers that are skipped count as fine.
     */
    fun maintain(address: String): Boolean = withPrinter(address) {
        val now = System.currentTimeMillis()
        // With no recorded job the idle time counts from the epoch, so the first maintain always
        // resets. Only touched() records jobs, so sendPrintData never postpones a reset.
        val idleFor = now - (lastJobAt[address.trim().lowercase()] ?: 0L)
        // A skipped reset counts as success.
        if (idleFor < 60_000L) return@withPrinter true
        // "ESC @" (1B 40) master reset.
        val reset = byteArrayOf(0x1B, 0x40)
        try {
            when {
                WindowsPrinters.isWindowsAddress(address) -> {
                    val win = WindowsPrinters.nameOf(address)
                    // Clear any queued spooler jobs first.
                    if ((WindowsPrinters.queuedJobs(win) ?: 0) > 0) WindowsPrinters.clearQueue(win)
                    WindowsPrinters.printRaw(win, reset)
                }
                address.contains("USB", true) || address.contains("PORT", true) -> true
                else -> {
                    // An unparseable address is skipped and counts as fine.
                    val (ip, port) = hostPort(address) ?: return@withPrinter true
                    java.net.Socket().use { sock ->
                        sock.connect(java.net.InetSocketAddress(ip, port), 1500)
                        val out = sock.getOutputStream()
                        out.write(reset)
                        out.flush()
                        // Give the printer 150 ms to read the reset before the socket closes.
                        Thread.sleep(150)
                    }
                    true
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    fun openCashDrawer(address: String): Boolean = withPrinter(address) {
        val result = openCashDrawerOnce(address)
        // The time is stamped whether or not the kick was delivered.
        touched(address)
        result
    }

    private fun openCashDrawerOnce(address: String): Boolean {
        // Reset (ESC @), then a kick pulse on each drawer connector pin.
        val kick = byteArrayOf(
            0x1B, 0x40,
            0x1B, 0x70, 0x00, 0x19, 0xFA.toByte(),
            0x1B, 0x70, 0x01, 0x19, 0xFA.toByte()
        )
        if (WindowsPrinters.isWindowsAddress(address)) {
            return WindowsPrinters.printRaw(WindowsPrinters.nameOf(address), kick)
        }
        if (address.contains("USB", true) || address.contains("PORT", true)) return true
        return try {
            val (ip, port) = hostPort(address) ?: return false
            val sock = connectedSocket(ip, port, 2000)
            sock.use {
                val out = it.getOutputStream()
                out.write(kick)
                out.flush()
                // The socket stays open for 200 ms after the flush.
                Thread.sleep(200) // let the pulse complete before close
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Print a monochrome bitmap via ESC/POS, as bands (ESC *) or raster
     * blocks (GS v 0) as chosen by [styleLookup].
     */
    fun sendRasterPrintData(address: String, monoImage: MonoImage): Boolean = withPrinter(address) {
        // Transient connect failures (printer mid-cycle, brief Wi-Fi hiccup)
        // retry with a pause; a MID-JOB failure (channel died after some bytes
        // left) is never retried here, because a second full send could
        // duplicate what already printed.
        var ok = false
        for (attempt in 1..3) {
            // Reset to true before each attempt. Only the TCP path in sendRasterOnce clears it,
            // once connected, so Windows failures and unparseable addresses keep it true and are
            // retried.
            failedBeforeSending.set(true)
            ok = sendRasterOnce(address, monoImage)
                // Stop on success, or when the failure came after connecting. Only failures before
                // connecting go on to the pause and retry. Worst case is three attempts 2 s apart,
                // and each attempt's connectedSocket tries twice.
                if (ok || !failedBeforeSending.get()) break
            if (attempt < 3) {
                // An interrupt during the pause ends the retries and keeps the last result.
                try { Thread.sleep(2_000) } catch (_: InterruptedException) { break } // let a mid-cycle printer finish and recover
            }
        }
        touched(address) // cutter recovery time while the mutex is still held
        ok
    }

    // Did this thread's last attempt fail before a single byte left for the printer?
    // Only then is a blind resend safe.
    private val failedBeforeSending = ThreadLocal.withInitial { false }

    private fun sendRasterOnce(address: String, monoImage: MonoImage): Boolean {
        if (WindowsPrinters.isWindowsAddress(address)) {
            val init = byteArrayOf(0x1B, 0x40, 0x1B, 0x32)
            val payload = init + pictureBytes(address, monoImage) + byteArrayOf(0x1D, 0x56, 0x41, 0x00)
            return WindowsPrinters.printRaw(WindowsPrinters.nameOf(address), payload)
        }

        if (address.contains("USB", ignoreCase = true) || address.contains("PORT", ignoreCase = true)) {
            return true
        }

        return try {
            val (ip, port) = hostPort(address) ?: return false
            val sock = connectedSocket(ip, port, timeoutMs = 2000)
            // Kept per thread, so a job on another printer never reads it. It only tells the loop
            // above whether this attempt got a connection.
            failedBeforeSending.set(false) // connected - any later failure is mid-job

            // Watchdog: close the socket if the send hasn't finished within
            // 20 seconds, so a blocked write() fails instead of hanging.
            val finished = java.util.concurrent.atomic.AtomicBoolean(false)
            // If the send and the 600 ms hold finish in time, finished is true and the close is
            // skipped. The thread is never interrupted; it just ends after its 20 s sleep. As a
            // daemon thread it does not keep the JVM alive.
            Thread({
                try { Thread.sleep(20_000) } catch (_: InterruptedException) { return@Thread }
                if (!finished.get()) try { sock.close() } catch (_: Exception) {}
            }, "rpos-print-watchdog").apply { isDaemon = true }.start()

            // use() closes the socket again even when the watchdog already closed it. A failed
            // write after the watchdog close lands in the catch below.
            sock.use {
                val out = it.getOutputStream()
                // Re-init (ESC @) and default line spacing (ESC 2); picture; feed and cut at end.
                val payload =
                    byteArrayOf(0x1B, 0x40, 0x1B, 0x32) +
                    pictureBytes(address, monoImage) +
                    byteArrayOf(0x1D, 0x56, 0x41, 0x00)
                out.write(payload)
                out.flush()
                // Hold the socket open so a cutting printer finishes the feed.
                Thread.sleep(600)
                finished.set(true)
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
