/*
 * Formats receipt and kitchen tickets, then sends them, images, drawer pulses and keep-alives to
 * three kinds of printer. Windows addresses go through WindowsPrinters, and addresses containing
 * "USB" or "PORT" are reported as succeeding without anything being sent. All other addresses are
 * parsed by hostPort and reached over TCP. pictureBytes turns images into band or raster ESC/POS
 * commands, and sendRasterPrintData sends them. Drawer, image and keep-alive jobs run under
 * withPrinter, which holds a per-address lock; drawer and image jobs stamp lastJobAt through
 * touched, and reachableNow and maintain read that stamp to avoid contacting a recently used
 * printer.
 */
package com.zennero.app.model

import com.zennero.app.data.WindowsPrinters
import com.zennero.app.data.WindowsPrinters.isWindowsAddress

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

/**
 * A singleton, so the lock map and the last-job map are shared by every caller in the process;
 * the retry flag is kept per thread, so each job reads its own.
 */
object PrinterUtils {
    /**
     * hostPort uses this when an address has no port part, and scanLocalNetwork puts it into the
     * strings it returns.
     */
    private const val DEFAULT_PORT = 9100

    private val factoryPrinterIps = listOf(
        "192.168.123.100",
        "192.168.1.87",
        "192.168.0.87",
        "192.168.192.168",
        "192.168.0.100",
        "192.168.1.100",
        "10.10.10.100"
    )

    /** The print quality chosen for a printer address ("Raster" or "Bands");
     *  defaults to bands. */
    @Volatile
    var styleLookup: (String) -> String = { "Bands" }

    /**
     * Splits on every colon and rejects input with more than one, so a bracketless IPv6 literal
     * returns null. "h" gives (h, 9100) and " h : 9101 " gives (h, 9101). An empty host or a
     * non-numeric port gives null. The port number is not range-checked here.
     */
    fun hostPort(address: String): Pair<String, Int>? {
        val parts = address.trim().split(":")
        val host = parts.getOrNull(0)?.trim().orEmpty()
        if (host.isEmpty() || parts.size > 2) return null
        val port = if (parts.size == 2) {
            parts[1].trim().toIntOrNull() ?: return null
        } else DEFAULT_PORT
        return host to port
    }

    /** Normalizes typed printer addresses so equivalent devices do not create
     *  accidental duplicates, e.g. "192.168.1.25" and
     *  "192.168.1.25:9100" both collapse to the same saved IP target. */
    fun normalizeAddress(address: String): String {
        // Empty, USB/PORT and Windows addresses are only trimmed. Other values are rebuilt as
        // host:port, so " h " becomes "h:9100". Anything hostPort rejects comes back trimmed but
        // otherwise unchanged.
        val value = address.trim()
        if (value.isEmpty() || value.contains("USB", true) || value.contains("PORT", true)) return value
        if (isWindowsAddress(value)) return value
        val hostPort = hostPort(value)
        return hostPort?.let { "${it.first}:${it.second}" } ?: value
    }

    /** Remembers when each printer last printed, so we can skip its on-demand scan. */
    private val lastJobAt = ConcurrentHashMap<String, Long>()

    /** Print markers newer than this skip the reachability probe. */
    private const val SCREENSAVER_AFTER_MS = 10 * 60 * 1000L

    /**
     * Returns which of [addresses] are reachable right now.
     * Windows and USB printers are always treated as ready.
     */
    fun reachableNow(addresses: List<String>, timeoutMs: Int = 700): Set<String> {
        // Duplicates are probed once, and the result holds the addresses as given. The pool has
        // one thread per address, capped at 8, so 20 addresses run in about three waves of the
        // per-address timeout.
        val distinct = addresses.distinct()
        if (distinct.isEmpty()) return emptySet()
        val pool = Executors.newFixedThreadPool(distinct.size.coerceAtMost(8))
        val futures = distinct.map { ip ->
            ip to pool.submit(Callable {
                // Checks run in order: Windows, USB/PORT, a job stamp younger than ten minutes,
                // then unparseable addresses. Only what is left costs a TCP connect. The stamp key
                // is the trimmed, lower-cased address, as touched writes it, and a missing stamp
                // counts as time 0, so a printer never used is always probed.
                when {
                    isWindowsAddress(ip) -> true
                    ip.contains("USB", true) || ip.contains("PORT", true) -> true
                    // Fresh print marker -> trust it, no probe (saves a handshake).
                    System.currentTimeMillis() - (lastJobAt[ip.trim().lowercase()] ?: 0L) < SCREENSAVER_AFTER_MS -> true
                    // Nothing to probe -> assume ready.
                    hostPort(ip) == null -> true
                    else -> try {
                        // use closes the socket whether or not connect succeeds. Any failure,
                        // including a timeout after timeoutMs, counts as unreachable.
                        Socket().use { it.connect(InetSocketAddress(hostPort(ip)!!.first, hostPort(ip)!!.second), timeoutMs) }
                        true
                    } catch (_: Exception) { false }
                }
            })
        }
        // shutdown lets queued probes finish but accepts no new work; the futures are read below.
        pool.shutdown()
        val up = mutableSetOf<String>()
        // A future that is not done within timeoutMs + 400 ms of being read (1100 ms with the
        // default), or that threw, leaves its address out of the result.
        futures.forEach { (ip, f) ->
            try { if (f.get(timeoutMs + 400L, TimeUnit.MILLISECONDS)) up.add(ip) } catch (_: Exception) {}
        }
        // Interrupts any probe still blocked in connect, so no pool thread outlives the call.
        pool.shutdownNow()
        // Pause briefly when any reachable printer was actually probed.
        if (up.any { ip ->
                System.currentTimeMillis() - (lastJobAt[ip.trim().lowercase()] ?: 0L) >= SCREENSAVER_AFTER_MS &&
                    hostPort(ip) != null
            }) {
            // The pause is taken when any returned address has a stale or missing stamp and parses
            // with hostPort. Addresses that returned through a fresh stamp, or that failed to
            // parse, never trigger it.
            try { Thread.sleep(500L) } catch (_: InterruptedException) {}
        }
        return up
    }

    /** The IPv4 subnet prefixes of this device's active network interfaces. */
    fun localSubnets(): List<String> = com.zennero.app.data.HostSettings.scanNets() ?: try {
        // Walks interfaces that are up, not loopback and not virtual, and keeps IPv4 addresses
        // that are neither link-local nor loopback. It drops the last octet, so w.x.y.z yields
        // "w.x.y"; the prefixes therefore assume /24 networks whatever the real mask. Duplicates
        // are removed.
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { it.interfaceAddresses.asSequence() }
            .mapNotNull { ia ->
                val a = ia.address as? Inet4Address ?: return@mapNotNull null
                if (a.isLinkLocalAddress || a.isLoopbackAddress) null
                else a.hostAddress?.substringBeforeLast('.')
            }
            .distinct().toList()
    } catch (_: Exception) {
        // Any failure while enumerating interfaces gives an empty list, which scanLocalNetwork
        // replaces with its fixed default prefix.
        emptyList()
    }

    /**
     * Fast network sweep: probe port 9100 on every host of each local subnet
     * in parallel. Returns "ip:9100" for every printer found.
     */
    fun scanLocalNetwork(): List<String> {
        val subnets = localSubnets().ifEmpty { listOf("192.168.1") }
        // Every subnet contributes hosts .1 to .254, so two subnets produce 508 candidates;
        // distinct drops repeated addresses.
        val candidates = subnets.flatMap { sn -> (1..254).map { "$sn.$it" } }.distinct()
        // 64 threads at a 600 ms connect timeout: 254 candidates need about four rounds, roughly
        // 2.4 s in the worst case when no host answers.
        val pool = Executors.newFixedThreadPool(64)
        val futures = candidates.map { ip ->
            pool.submit(Callable {
                try {
                    Socket().use { it.connect(InetSocketAddress(ip, DEFAULT_PORT), 600) }
                    "$ip:$DEFAULT_PORT"
                } catch (_: Exception) { null }
            })
        }
        pool.shutdown()
        // Waits at most 20 seconds for all probes; shutdownNow then interrupts whatever is still
        // running.
        pool.awaitTermination(20, TimeUnit.SECONDS)
        pool.shutdownNow()
        // Only finished futures are read, so a probe still running after the wait counts as no
        // printer. Results keep candidate order, which is ascending host number within each
        // subnet.
        return futures.mapNotNull { f -> try { if (f.isDone) f.get() else null } catch (_: Exception) { null } }
    }

    /** Checks whether the printer answers on its TCP port; USB/serial ports count as online. */
    fun checkPrinterOnlineStatus(address: String): Boolean {
        // For Windows addresses, WindowsPrinters reports the printer's working state instead of a
        // socket being opened.
        if (isWindowsAddress(address)) return WindowsPrinters.isWorking(WindowsPrinters.nameOf(address))
        if (address.contains("USB", true) || address.contains("PORT", true)) return true
        try {
            // An address hostPort cannot parse is reported offline, whereas reachableNow counts it
            // as ready.
            val (host, port) = hostPort(address) ?: return false
            val socket = Socket()
            // There is no fresh-stamp shortcut here: this always connects, with a 1 s timeout.
            socket.connect(InetSocketAddress(host, port), 1000)
            socket.close()
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Sends text to the printer as an ESC/POS byte stream.
     */
    fun sendPrintData(address: String, content: String): Boolean {
        // Windows printers get the same init and cut bytes as the network path below, wrapped
        // around the text in one printRaw call whose result is returned.
        if (isWindowsAddress(address)) {
            val init = byteArrayOf(0x1B, 0x40, 0x1B, 0x32)
            // US_ASCII encoding turns each character outside ASCII into '?', so Arabic or accented
            // text does not print as typed.
            val text = content.replace("\r\n", "\n").replace("\r", "\n").toByteArray(Charsets.US_ASCII)
            val cut = byteArrayOf(0x1D, 0x56, 0x41, 0x00)
            return WindowsPrinters.printRaw(WindowsPrinters.nameOf(address), init + text + cut)
        }
        if (address.contains("USB", true) || address.contains("PORT", true)) {
            // USB/serial ports are treated as accepted
            return true
        }
        
        try {
            // An unparseable address returns false before any socket is opened. This path takes no
            // printer lock and does not update the last-job stamp.
            val (host, port) = hostPort(address) ?: return false
            val socket = Socket()
            // A 2 s connect timeout with no retry; any connect or write failure is printed and
            // reported as false.
            socket.connect(InetSocketAddress(host, port), 2000)
            val outputStream = socket.getOutputStream()
            
            // ESC/POS Initialization Commands
            val init = byteArrayOf(0x1B, 0x40, 0x1B, 0x32) // Initialize, default line spacing
            // ESC/POS GS V A 0: feed and cut.
            val cut = byteArrayOf(0x1D, 0x56, 0x41, 0x00)
            // Force a clean LF for thermal print line terminations
            val text = content.replace("\r\n", "\n").replace("\r", "\n")
            
            // Init goes first, then the text, then the cut, so the cut follows the last line.
            outputStream.write(init)
            outputStream.write(text.toByteArray(Charsets.US_ASCII))
            outputStream.write(cut)
            outputStream.flush()
            outputStream.close()
            socket.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }
    
    fun generateTestPageText(printerName: String, address: String, station: String): String {
        // The timestamp uses the device's default time zone, formatted with English digits.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val timeStr = format.format(Date())
        // trimIndent strips the block's common leading whitespace, so the lines start at column 0
        // while the extra centring spaces inside them remain.
        return """
            ==========================================
                          RPOS
                     TEST PAGE PRINTED OK
            ==========================================
            Printer Name : $printerName
            IP Address   : $address
            Station      : $station
            Time         : $timeStr
            Status       : ONLINE & READY
            ------------------------------------------
                     Thank you for using RPOS
            ==========================================
        """.trimIndent()
    }
    
    /**
     * Formats the full customer receipt ticket (prints on customer receipt printer).
     */
    @Throws(IOException::class)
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
        // Any paperWidth containing "80" gives 42 columns; every other value, including an empty
        // one, gives 32.
        val colWidth = if (paperWidth.contains("80")) 42 else 32
        val format = SimpleDateFormat("dd/MM/yyyy HH : mm", Locale.ENGLISH)
        val nowStr = format.format(Date())
        val line = "-".repeat(colWidth) + "\n"
        // A blank tableName (no table) prints "Takeaway", as the order's source reads.
        val displayTable = tableName.ifBlank { "Takeaway" }
        // Strips the order prefix and any "#": "#ORD-15" prints as "15", and "#15" also prints as
        // "15".
        val displayOrderId = orderId.replace("#ORD-", "").replace("#", "")

        val sb = StringBuilder()
        // Header block
        if (arabicName.isNotBlank()) {
            // Centring pattern used throughout: padStart to (colWidth + length) / 2. On 32
            // columns, "RPOS Store" (10 chars) pads to 21, giving 11 leading spaces. A string at
            // least as long as the line is printed unpadded.
            sb.append(arabicName.padStart((colWidth + arabicName.length) / 2)).append("\n")
        }
        sb.append(restaurantName.padStart((colWidth + restaurantName.length) / 2)).append("\n")
        if (branchName.isNotBlank()) {
            sb.append(branchName.padStart((colWidth + branchName.length) / 2)).append("\n")
        }
        if (phone.isNotBlank()) {
            val pStr = "GSM $phone"
            sb.append(pStr.padStart((colWidth + pStr.length) / 2)).append("\n")
        }
        if (taxId.isNotBlank()) {
            val tStr = "C.R $taxId"
            sb.append(tStr.padStart((colWidth + tStr.length) / 2)).append("\n")
        }
        sb.append(line)
        
        // Order metadata header row
        val leftMeta = "Order ID: $displayOrderId"
        val rightMeta = displayTable
        // Right-aligns the table. "Order ID: 15" (12) plus "Table 12" (8) on 32 columns leaves 12
        // spaces. When the two do not fit, a single space separates them and the row runs past
        // colWidth.
        val spacesMeta = colWidth - (leftMeta.length + rightMeta.length)
        sb.append(leftMeta).append(if (spacesMeta > 0) " ".repeat(spacesMeta) else " ").append(rightMeta).append("\n")
        sb.append("Date: $nowStr\n")
        sb.append(line)
        
        cartItems.forEach { item ->
            // Negative quantities mark returns; the quantity is still printed with its minus sign
            // on the next line.
            val itemName = if (item.quantity < 0) "RETURN: " + item.menuItem.name else item.menuItem.name
            // Three decimals with English digits, so 1.5 prints as "1.500".
            val priceFormatted = String.format(Locale.ENGLISH, "%.3f", item.totalPrice)
            sb.append(itemName).append("\n")
            val qtyStr = "${item.quantity}"
            val priceStr = "OMR $priceFormatted"
            // Fits the quantity and price row to colWidth. Quantity 2 with "OMR 1.500" gives 32 -
            // (1 + 9 + 2) = 20 spaces, so the row is exactly 32 characters.
            val padding = colWidth - (qtyStr.length + priceStr.length + 2)
            sb.append("  ")
            sb.append(qtyStr)
            sb.append(if (padding > 0) " ".repeat(padding) else " ")
            sb.append(priceStr).append("\n")
            if (item.notes.isNotBlank()) {
                // Keeps printable ASCII only (codes 32 to 126), so a note written entirely in
                // Arabic or emoji disappears rather than printing as '?'.
                val cleanNotes = item.notes.filter { it.code in 32..126 }
                if (cleanNotes.isNotBlank()) {
                    sb.append("  Note: $cleanNotes\n")
                }
            }
            sb.append(line)
        }

        // Local helper that right-aligns an "OMR" amount against a label, with the same one-space
        // fallback as the metadata row.
        fun appendTotalLine(label: String, amount: Double) {
            val amountStr = "OMR ${String.format(Locale.ENGLISH, "%.3f", amount)}"
            val pad = colWidth - (label.length + amountStr.length)
            sb.append(label).append(if (pad > 0) " ".repeat(pad) else " ").append(amountStr).append("\n")
        }

        appendTotalLine("Subtotal", subtotal)
        if (discountAmount > 0) {
            // The discount is passed negated, so it prints as a negative amount such as "OMR
            // -0.500". Zero or negative discounts are not printed at all.
            appendTotalLine("Discount", -discountAmount)
        }
        if (taxAmount > 0) {
            // A rate of 5.0 gives the label "VAT 5%", and a fractional rate is rounded to a whole
            // number by %.0f. With no rate, the label is just "VAT".
            val rateLabel = if (taxPercentage > 0) " ${String.format(Locale.ENGLISH, "%.0f", taxPercentage)}%" else ""
            appendTotalLine("VAT$rateLabel", taxAmount)
        }
        // TOTAL prints grandTotal as given; nothing here checks it against subtotal, discount and
        // VAT.
        appendTotalLine("TOTAL", grandTotal)

        sb.append(line)
        // Four trailing newlines add blank lines after the footer; sendPrintData's cut command
        // follows them.
        sb.append(footerNote.padStart((colWidth + footerNote.length) / 2)).append("\n\n\n\n")
        return sb.toString()
    }

    /**
     * Formats the KOT ticket for kitchen or bar stations.
     */
    @Throws(IOException::class)
    fun generateKotText(
        orderId: String,
        tableName: String,
        stationName: String,
        cartItems: List<OrderItem>,
        paperWidth: String = "58mm"
    ): String {
        // Uses the receipt's width rule, date format, table fallback and order-id cleanup, so both
        // tickets line up column for column.
        val colWidth = if (paperWidth.contains("80")) 42 else 32
        val format = SimpleDateFormat("dd/MM/yyyy HH : mm", Locale.ENGLISH)
        val nowStr = format.format(Date())
        val line = "-".repeat(colWidth) + "\n"
        val displayTable = tableName.ifBlank { "Takeaway" }
        val displayOrderId = orderId.replace("#ORD-", "").replace("#", "")

        val sb = StringBuilder()
        // Centered KOT header
        val kotTitle = "Kitchen KOT"
        // "Kitchen KOT" (11 chars) on 32 columns pads to 21, giving 10 leading spaces.
        sb.append(kotTitle.padStart((colWidth + kotTitle.length) / 2)).append("\n")
        sb.append(line)
        
        // Meta detail with table on right
        val leftMeta = "Order ID: $displayOrderId"
        val rightMeta = displayTable
        val spacesMeta = colWidth - (leftMeta.length + rightMeta.length)
        sb.append(leftMeta).append(if (spacesMeta > 0) " ".repeat(spacesMeta) else " ").append(rightMeta).append("\n")
        sb.append("Date: $nowStr\n")
        sb.append(line)
        
        // Item rows match the receipt exactly, prices included; the kitchen ticket has no totals
        // or footer, only the four trailing newlines.
        cartItems.forEach { item ->
            val itemName = if (item.quantity < 0) "RETURN: " + item.menuItem.name else item.menuItem.name
            val priceFormatted = String.format(Locale.ENGLISH, "%.3f", item.totalPrice)
            sb.append(itemName).append("\n")
            val qtyStr = "${item.quantity}"
            val priceStr = "OMR $priceFormatted"
            val padding = colWidth - (qtyStr.length + priceStr.length + 2)
            sb.append("  ")
            sb.append(qtyStr)
            sb.append(if (padding > 0) " ".repeat(padding) else " ")
            sb.append(priceStr).append("\n")
            if (item.notes.isNotBlank()) {
                val cleanNotes = item.notes.filter { it.code in 32..126 }
                if (cleanNotes.isNotBlank()) {
                    sb.append("  Note: $cleanNotes\n")
                }
            }
            sb.append(line)
        }
        sb.append("\n\n\n\n")
        return sb.toString()
    }

    /** Converts a rendered mono image into ESC * 24-dot band graphics. */
    fun monoImageToEscPosBands(img: MonoImage): ByteArray {
        // Emits the image as strips 24 dots tall, stepping down 24 rows at a time; a final partial
        // strip is padded with white.
        val out = ByteArrayOutputStream()
        val w = img.width
        // line spacing 24 for seamless 24-dot bands
        out.write(byteArrayOf(0x1B, 0x33, 24))
        var y = 0
        while (y < img.height) {
            // ESC * 33 (24-dot double-density), nL nH
            out.write(byteArrayOf(0x1B, 0x2A, 33, (w and 0xFF).toByte(), ((w ushr 8) and 0xFF).toByte()))
            // Three bytes per column, one per 8-row slice, top slice first; the top row of each
            // slice is the most significant bit.
            val band = ByteArray(w * 3)
            for (x in 0 until w) {
                for (k in 0 until 3) {
                    var b = 0
                    for (bit in 0 until 8) {
                        val yy = y + k * 8 + bit
                        // dots is row-major, indexed y * width + x; rows past the bottom stay 0
                        // (white).
                        if (yy < img.height && img.dots[yy * w + x]) b = b or (1 shl (7 - bit))
                    }
                    band[x * 3 + k] = b.toByte()
                }
            }
            out.write(band)
            // After the spacing set above, each line feed advances 24 dots, the height of one
            // band.
            out.write(0x0A)
            y += 24
        }
        // restore default line spacing
        out.write(byteArrayOf(0x1B, 0x32))
        return out.toByteArray()
    }

    /** ESC/POS bytes for an image: network printers always get raster blocks,
     *  other printers get bands unless their chosen style is "Raster". */
    fun pictureBytes(address: String, img: MonoImage): ByteArray {
        // An address counts as network only when it is neither Windows nor USB/PORT and hostPort
        // can parse it.
        val isNetwork = !isWindowsAddress(address) &&
            !address.contains("USB", true) && !address.contains("PORT", true) &&
            hostPort(address) != null
        // True selects bands. That happens for a non-network printer whose styleLookup result is
        // anything but "Raster", including the default "Bands". Network printers and "Raster"
        // printers get raster blocks.
        val styleDefaultRaster = !(isNetwork || styleLookup(address) == "Raster")
        return if (styleDefaultRaster) monoImageToEscPosBands(img)
        else monoImageToEscPosRasterBlocks(img)
    }

    /** The GS v 0 raster command, sent as a series of blocks of at most 64 rows. */
    fun monoImageToEscPosRasterBlocks(img: MonoImage): ByteArray {
        val out = ByteArrayOutputStream()
        val w = img.width
        // Rounds up to whole bytes: 576 dots give 72 bytes, and 577 give 73 with the unused low
        // bits left 0.
        val widthBytes = (w + 7) / 8
        var startY = 0
        while (startY < img.height) {
            // Splits the image into blocks of at most 64 rows, each with its own header: a 150-row
            // image is sent as 64, 64 and 22 rows.
            val blockH = minOf(64, img.height - startY)
            out.write(byteArrayOf(
                0x1D, 0x76, 0x30, 0x00,
                (widthBytes and 0xFF).toByte(), ((widthBytes ushr 8) and 0xFF).toByte(),
                (blockH and 0xFF).toByte(), ((blockH ushr 8) and 0xFF).toByte()
            ))
            val data = ByteArray(widthBytes * blockH)
            for (r in 0 until blockH) {
                val y = startY + r
                for (xb in 0 until widthBytes) {
                    var b = 0
                    for (bit in 0 until 8) {
                        val x = xb * 8 + bit
                        // The leftmost pixel of each byte goes into the top bit; pixels beyond the
                        // width in the last byte stay white.
                        if (x < w && img.dots[y * w + x]) b = b or (1 shl (7 - bit))
                    }
                    data[r * widthBytes + xb] = b.toByte()
                }
            }
            out.write(data)
            startY += blockH
        }
        return out.toByteArray()
    }

    /**
     * Same bit layout as the block version, but as one command with a single header for the whole
     * height. A 576 × 150 image is 8 header bytes plus 72 × 150 = 10,800 data bytes.
     */
    fun monoImageToEscPosRaster(img: MonoImage): ByteArray {
        val widthBytes = (img.width + 7) / 8
        val height = img.height
        val header = byteArrayOf(
            0x1D, 0x76, 0x30, 0x00,
            (widthBytes and 0xFF).toByte(), ((widthBytes ushr 8) and 0xFF).toByte(),
            (height and 0xFF).toByte(), ((height ushr 8) and 0xFF).toByte()
        )
        val data = ByteArray(widthBytes * height)
        for (y in 0 until height) {
            for (xByte in 0 until widthBytes) {
                var b = 0
                for (bit in 0 until 8) {
                    val x = xByte * 8 + bit
                    if (x < img.width && img.dots[y * img.width + x]) b = b or (1 shl (7 - bit))
                }
                data[y * widthBytes + xByte] = b.toByte()
            }
        }
        // Unlike the band converter, no line spacing or line feed is added around the data.
        return header + data
    }

    /**
     * Opens the cash drawer attached to the printer (ESC p on pins 0 and 1).
     */
    fun openCashDrawer(address: String): Boolean = withPrinter(address) {
        // Runs under the printer lock. Whether or not the pulse worked, touched then stamps the
        // printer and sleeps 250 ms before the lock is released.
        val ok = openCashDrawerOnce(address)
        touched(address)
        ok
    }

    /**
     * One lock per printer, held for every job (print, drawer pulse, maintain).
     */
    private val locks = ConcurrentHashMap<String, ReentrantLock>()

    private fun <T> withPrinter(address: String, block: () -> T): T {
        // Keys are trimmed and lower-cased, so " H:9100" and "h:9100" share one lock, but "h" and
        // "h:9100" do not unless the caller normalizes first. The fair lock is granted to waiting
        // threads in arrival order.
        val lock = locks.getOrPut(address.trim().lowercase()) {
            ReentrantLock(true)
        }
        val acquired = try {
            // Waits up to 180 s; an interrupt during the wait counts as not acquired.
            lock.tryLock(180, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            false
        }
        try {
            return block()
        } finally {
            // Unlocks only when acquired, since unlocking a ReentrantLock that this thread does
            // not hold throws IllegalMonitorStateException.
            if (acquired) lock.unlock()
        }
    }

    private fun touched(address: String) {
        // The stamp makes reachableNow skip probing this printer for ten minutes and maintain skip
        // the keep-alive for 60 s.
        lastJobAt[address.trim().lowercase()] = System.currentTimeMillis()
        // Short gap after every job.
        try {
            // Callers invoke this inside withPrinter, so the 250 ms pause holds the lock and
            // spaces out back-to-back jobs on the same printer.
            Thread.sleep(250)
        } catch (_: InterruptedException) {}
    }

    /** Like Socket.connect(), but closes a socket whose connect() threw. */
    private fun connect(socket: Socket, host: String, port: Int, timeoutMs: Int) {
        try {
            // Closing the socket after a failed connect releases it before the original exception
            // propagates.
            socket.connect(InetSocketAddress(host, port), timeoutMs)
        } catch (e: Exception) {
            try { socket.close() } catch (_: Exception) {}
            throw e
        }
    }

    /** First attempt, then one retry after a pause. */
    private fun connectedSocket(host: String, port: Int, timeoutMs: Int): Socket {
        return try {
            // Two attempts with an 800 ms gap: with a 2 s timeout, a dead host takes about 4.8 s
            // before the second exception reaches the caller. An interrupt during the pause
            // propagates as InterruptedException.
            Socket().also { connect(it, host, port, timeoutMs) }
        } catch (_: Exception) {
            Thread.sleep(800)
            Socket().also { connect(it, host, port, timeoutMs) }
        }
    }

    /**
     * Keeps a printer awake by sending a lone ESC @ (reset), which feeds no
     * paper and prints nothing. Skipped when a job touched the printer in the
     * last 60 s.
     */
    fun maintain(address: String): Boolean = withPrinter(address) {
        // A missing stamp counts as time 0, so a printer that never printed is pinged on the first
        // call. maintain does not stamp lastJobAt itself, so each later call pings again.
        val idle = System.currentTimeMillis() -
            (lastJobAt[address.trim().lowercase()] ?: 0L)
        // Reports true without contacting the printer.
        if (idle < 60_000) return@withPrinter true

        val keepAlive = byteArrayOf(0x1B, 0x40) // ESC @ : reset, keep settings, no paper
        try {
            when {
                isWindowsAddress(address) -> {
                    val printer = WindowsPrinters.nameOf(address)
                    // Clear any queued jobs before the ping.
                    if ((WindowsPrinters.queuedJobCount(printer) ?: 0) > 0) {
                        WindowsPrinters.deleteQueuedJobs(printer)
                    }
                    // The result of the raw write is the method's result for Windows printers.
                    WindowsPrinters.printRaw(printer, keepAlive)
                }
                address.contains("USB", true) || address.contains("PORT", true) -> true
                else -> {
                    // An unparseable address is reported as true without any attempt.
                    val (host, port) = hostPort(address) ?: return@withPrinter true
                    Socket().use { s ->
                        s.connect(InetSocketAddress(host, port), 1500)
                        val out = s.getOutputStream()
                        out.write(keepAlive)
                        out.flush()
                        // The pause comes after the flush and before use closes the socket.
                        Thread.sleep(150)
                    }
                    true
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun openCashDrawerOnce(address: String): Boolean {
        // Pulse both kick pins (0 and 1) in one job.
        val pulse = byteArrayOf(
            0x1B, 0x40,                                           // reset
            0x1B, 0x70, 0x00, 0x19, 0xFA.toByte(),                // ESC p 0, 50 ms, 500 ms
            0x1B, 0x70, 0x01, 0x19, 0xFA.toByte()                 // ESC p 1, 50 ms, 500 ms
        )
        // No retry loop here: a Windows printer gets one printRaw call, while the TCP path gets
        // connectedSocket's single reconnect.
        return when {
            isWindowsAddress(address) ->
                WindowsPrinters.printRaw(WindowsPrinters.nameOf(address), pulse)
            address.contains("USB", true) || address.contains("PORT", true) ->
                true
            else -> try {
                val (host, port) = hostPort(address) ?: return false
                // The pulse goes out only once connectedSocket has connected; failing both
                // attempts, or failing in the write, is printed and returns false.
                connectedSocket(host, port, 2000).use { s ->
                    val out = s.getOutputStream()
                    out.write(pulse)
                    out.flush()
                    // Let the bytes clear the NIC before the socket is closed.
                    Thread.sleep(200)
                }
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }

    /**
     * Sends a rendered receipt image to the printer, retrying up to three times
     * while nothing has been sent yet.
     */
    fun sendRasterPrintData(address: String, monoImage: MonoImage): Boolean = withPrinter(address) {
        // Works with sendRasterOnce through a per-thread flag: it is set true before each attempt,
        // and sendRasterOnce clears it once a TCP connection is open. A failed connect allows up to
        // three attempts with 2 s pauses; a failure after connecting stops at once. Windows and
        // USB paths never clear the flag, so a failed Windows print is also tried three times.
        var ok = false
        for (i in 1..3) {
            sendFailedBeforeSending.set(true)
            ok = sendRasterOnce(address, monoImage)
            if (ok) break
            // Only re-send when nothing reached the wire; a retry after bytes
            // went out would print the receipt twice.
            if (!sendFailedBeforeSending.get()) break
            // No pause follows the third attempt; an interrupt during a pause ends the attempts.
            if (i < 3) {
                try {
                    Thread.sleep(2000) // let the printer/network recover before retrying
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
        // Stamped whether or not the print succeeded; this also sleeps 250 ms while the lock is
        // still held.
        touched(address)
        ok
    }

    /**
     * Settings speed test: prints the same test receipt four ways to one IP
     * printer (raster or bands, in one send or in paced 2 KB pieces) and
     * reports how long the TCP send took each time.
     */
    fun speedTest(
        address: String,
        progress: (String) -> Unit
    ): String {
        // An address hostPort cannot parse returns the same hint as a Windows, USB or PORT address.
        val (host, port) = hostPort(address)
            ?: return "The speed test is for IP printers (address like 192.168.1.50:9100)."
        if (isWindowsAddress(address) || address.contains("USB", true) || address.contains("PORT", true)) {
            return "The speed test is for IP printers (address like 192.168.1.50:9100)."
        }
        val report = StringBuilder()

        // Each Triple destructures into the label, whether to use raster blocks rather than bands,
        // and whether to send in 2 KB pieces.
        for ((label, useRaster, paced) in listOf(
            Triple("A raster, one send", true, false),
            Triple("B raster, paced", true, true),
            Triple("C bands, one send", false, false),
            Triple("D bands, paced", false, true)
        )) {
            // Renders a 576-dot-wide test image per variant; the drawing lambda ends with y + 20 =
            // 50 + 56 + 16 × 36 + 20 = 702. A null render skips the variant without a report line.
            val img = ReceiptRenderer.render(576) { g ->
                var y = 50f
                g.drawText(label, 10f, y, 38f, true); y += 56f
                for (i in 1..16) {
                    g.drawText("RPOS speed test line $i  0123456789", 10f, y, 26f, false); y += 36f
                }
                y + 20f
            } ?: continue
            progress("Printing $label ...")
            // The lock is taken per variant, so other jobs can reach the printer during the pauses
            // between variants; this path never stamps lastJobAt.
            val ms = withPrinter(address) {
                var took = -1L
                try {
                    connectedSocket(host, port, 2000).use { socket ->
                        socket.tcpNoDelay = true
                        val body = if (useRaster) monoImageToEscPosRasterBlocks(img)
                        else monoImageToEscPosBands(img)
                        val all = byteArrayOf(0x1B, 0x40, 0x1B, 0x32) + body +
                            byteArrayOf(0x1D, 0x56, 0x41, 0x00)
                        val out = socket.getOutputStream()
                        // Timing covers only the writes and flushes, not the connect or the 600 ms
                        // wait afterwards. If anything throws, took stays -1 and the variant is
                        // reported as failed.
                        val t0 = System.currentTimeMillis()
                        if (paced) {
                            var pos = 0
                            while (pos < all.size) {
                                // Paced the same way as sendRasterOnce: 2048-byte writes with a 12
                                // ms sleep between them and none after the last. A 20,000-byte job
                                // makes 10 writes and 9 sleeps.
                                val n = minOf(2048, all.size - pos)
                                out.write(all, pos, n); out.flush(); pos += n
                                if (pos < all.size) Thread.sleep(12)
                            }
                        } else {
                            out.write(all); out.flush()
                        }
                        took = System.currentTimeMillis() - t0
                        Thread.sleep(600)
                    }
                } catch (e: Exception) { e.printStackTrace() }
                took
            }
            // Every rendered variant adds one line. A 9 s pause follows each variant, the last one
            // included, and an interrupt during a pause stops the loop with the lines gathered so
            // far.
            report.append(
                if (ms >= 0) "$label: sent in $ms ms\n" else "$label: failed\n"
            )
            // Pause between variants.
            try { Thread.sleep(9000) } catch (_: InterruptedException) { break }
        }
        return report.toString().trim()
    }

    /** Whether this thread's last attempt failed before anything was sent (safe to retry). */
    private val sendFailedBeforeSending = ThreadLocal.withInitial { false }

    private fun sendRasterOnce(address: String, monoImage: MonoImage): Boolean {
        // Windows printers get init, image and cut in one printRaw call; here pictureBytes picks
        // bands unless styleLookup says "Raster".
        if (isWindowsAddress(address)) {
            val body = byteArrayOf(0x1B, 0x40, 0x1B, 0x32) +
                pictureBytes(address, monoImage) +
                byteArrayOf(0x1D, 0x56, 0x41, 0x00)
            return WindowsPrinters.printRaw(WindowsPrinters.nameOf(address), body)
        }
        if (address.contains("USB", true) || address.contains("PORT", true)) {
            return true
        }

        try {
            val (host, port) = hostPort(address) ?: return false
            // Connect failures, including both attempts inside connectedSocket, throw before the
            // flag below is cleared, so the caller may retry them.
            val socket = connectedSocket(host, port, 2000)
            // From here bytes can reach the wire: a retry would double-print.
            sendFailedBeforeSending.set(false)
            // Watchdog: if the job hasn't finished within 20 s, closing the
            // socket makes a blocked write throw, so the job fails instead of
            // hanging forever.
            val watchdogDone = AtomicBoolean(false)
            // The watchdog is never interrupted. After a successful send it wakes at 20 s, sees
            // the done flag and leaves the socket alone. If the send throws, the flag stays false
            // and the watchdog closes the socket when its 20 s run out.
            val watchdog = Thread {
                try {
                    Thread.sleep(20_000)
                } catch (_: InterruptedException) {
                    return@Thread
                }
                if (!watchdogDone.get()) {
                    try { socket.close() } catch (_: Exception) {}
                }
            }.apply {
                // A daemon thread, so a pending watchdog does not keep the JVM alive.
                isDaemon = true
                name = "rpos-print-watchdog"
                start()
            }
            try {
                socket.tcpNoDelay = true // don't let Nagle hold the tail of the job
                // The platform may adjust both settings; failures to apply them are ignored and
                // the send goes ahead.
                socket.sendBufferSize = 65536
            } catch (_: Exception) {}

            val outputStream = socket.getOutputStream()
            
            // Init: ESC @ and default line spacing
            val header = byteArrayOf(0x1B, 0x40, 0x1B, 0x32)
            // Image in the format chosen for this printer
            val payload = pictureBytes(address, monoImage)
            // Feed and cut
            val tail = byteArrayOf(0x1D, 0x56, 0x41, 0x00)

            // The same init and cut framing as sendPrintData, around the image bytes pictureBytes
            // chose for this address.
            val full = header + payload + tail

            // Send in 2 KB pieces with short pauses between them.
            var pos = 0
            // A 576 × 1000 raster image is 16 blocks totalling 72,128 bytes. With the framing,
            // 72,136 bytes go out in 36 writes with 35 pauses, about 420 ms of sleep.
            while (pos < full.size) {
                val n = minOf(2048, full.size - pos)
                outputStream.write(full, pos, n)
                outputStream.flush()
                pos += n
                if (pos < full.size) {
                    try {
                        Thread.sleep(12)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }
            // Give the stack a moment to push the last bytes out before we close.
            Thread.sleep(600)
            // Marks the job done before closing, so the watchdog does nothing when it wakes.
            watchdogDone.set(true)
            outputStream.close()
            socket.close()
            return true
        } catch (e: Exception) {
            // Any exception, including one caused by the watchdog closing a blocked socket, is
            // printed and reported as false. If the connection had been made, the flag has already
            // told sendRasterPrintData not to retry.
            e.printStackTrace()
            return false
        }
    }
}
