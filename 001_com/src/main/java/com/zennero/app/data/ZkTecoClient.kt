package com.zennero.app.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

/**
 * A TCP client for ZKTeco-protocol terminals. The app connects out to the
 * device (usually port 4370), reads its attendance log and can write user
 * records. No vendor SDK: the wire format is an 8-byte header followed by a
 * packet carrying command, checksum, session id and reply id.
 *
 * Usage model: the app asks the device "how many records do you have?"
 * (CMD_FREE_SIZES). Only when that number changed do we pull and parse the
 * full buffer, so the common poll is a single small round trip.
 */
object ZkTecoClient {

    private const val CMD_CONNECT = 1000
    private const val CMD_EXIT = 1001
    private const val CMD_AUTH = 1102        // comm-key handshake (password)
    private const val CMD_ENABLEDEVICE = 1002
    private const val CMD_DISABLEDEVICE = 1003
    private const val CMD_REFRESHDATA = 1013
    private const val CMD_FREE_SIZES = 50
    private const val CMD_FREE_DATA = 1502
    private const val CMD_PREPARE_BUFFER = 1503
    private const val CMD_READ_BUFFER = 1504
    private const val CMD_PREPARE_DATA = 1500
    private const val CMD_DATA = 1501
    private const val CMD_USER_WRQ = 8          // write/upsert a user record
    private const val ACK_OK = 2000
    private const val ACK_ERROR = 2001
    private const val ACK_UNAUTH = 2005

    private const val ATTENDANCE_LOG = 13 // attendance log buffer type

    private const val MAX_CHUNK = 65472

    /** deviceId -> last seen record count; drives the cheap change-poll. */
    private val lastCount = ConcurrentHashMap<String, Int>()

    /**
     * Pull only the punches that fall inside [fromMs, toMs]. Connects, checks
     * the record count, and only downloads+parses the (potentially large)
     * attendance buffer when the count changed. Throws IOException with a
     * human-readable message on any link/auth/protocol failure.
     */
    fun fetchPunches(d: TerminalDevice, fromMs: Long, toMs: Long): List<PunchEvent> {
        val socket = Socket()
        try {
            try {
                socket.connect(InetSocketAddress(d.ip, d.port), 5000)
            } catch (e: Exception) {
                throw IOException("Could not reach the terminal (check its IP address and port, usually 4370).")
            }
            socket.soTimeout = 10000
            val s = Session(socket)
            // A non-numeric password counts as key 0, which is the same as no comm key.
            s.connect(d.password.trim().toIntOrNull() ?: 0) // non-numeric password counts as 0

            try {
                s.command(CMD_DISABLEDEVICE) // lock the unit so no punch lands between count and download
                val records = s.recordCount()
                // Resetting to 0 makes the next non-zero count differ, which forces a download.
                if (records == 0) { lastCount[d.id] = 0; return emptyList() }
                // An unchanged count returns nothing even when fromMs..toMs differs from the last
                // call.
                if (lastCount[d.id] == records) return emptyList() // nothing new since last poll

                val log = s.readBuffer(ATTENDANCE_LOG)
                val all = parseAttendance(d.id, log, records)
                // Stored only after a successful parse, so a failed download is retried on the
                // next poll.
                lastCount[d.id] = records
                // Both ends of the range are inclusive.
                return all.filter { it.timeMs in fromMs..toMs }.sortedBy { it.timeMs }
            } finally {
                // Errors from exit are swallowed so the original exception, or the result, is what
                // the caller sees.
                try { s.command(CMD_ENABLEDEVICE) } catch (_: Exception) {}
                try { s.exit() } catch (_: Exception) {}
            }
        } catch (e: SocketTimeoutException) {
            throw IOException("The terminal did not answer (check that it is switched on and on the network).")
        } finally {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Push a user onto a terminal over the TCP protocol. We connect in,
     * authenticate, disable the device, upsert the user record, refresh,
     * re-enable, then disconnect. Throws IOException with a readable message
     * on link/auth/protocol failure.
     *
     * Two record layouts are tried: 72 bytes first, then 28 bytes.
     */
    @Throws(IOException::class)
    fun addUser(d: TerminalDevice, employeeNo: String, name: String) {
        val no = employeeNo.trim().toIntOrNull()
        // The number must fit the 16-bit user field in both record layouts.
        if (no == null || no !in 1..65535) throw IOException("The terminal number must be between 1 and 65535.")

        val socket = Socket()
        try {
            try {
                socket.connect(InetSocketAddress(d.ip, d.port), 5000)
            } catch (e: Exception) {
                throw IOException("Could not reach the terminal (check its IP address and port, usually 4370).")
            }
            socket.soTimeout = 10000
            val s = Session(socket)
            s.connect(d.password.trim().toIntOrNull() ?: 0)

            try {
                s.command(CMD_DISABLEDEVICE) // lock the unit while we write users
                try {
                    // Try the 72-byte record first, then fall back to the
                    // 28-byte layout if the terminal rejects it.
                    val f = s.request(CMD_USER_WRQ, userRecord72(no, name))
                    // Any non-OK answer, not just ACK_ERROR, triggers the 28-byte retry.
                    if (f.cmd != ACK_OK) {
                        val f2 = s.request(CMD_USER_WRQ, userRecord28(no, name))
                        if (f2.cmd != ACK_OK) throw IOException("The terminal would not accept the user (answer ${f2.cmd}).")
                    }
                    s.command(CMD_REFRESHDATA) // tell the device to re-read its user table
                } finally {
                    // Re-enabling runs in finally so a failed write never leaves the unit
                    // disabled.
                    try { s.command(CMD_ENABLEDEVICE) } catch (_: Exception) {}
                }
            } finally {
                try { s.exit() } catch (_: Exception) {}
            }
        } catch (e: SocketTimeoutException) {
            throw IOException("The terminal did not answer (check that it is switched on and on the network).")
        } finally {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    /** 72-byte user record. */
    internal fun userRecord72(no: Int, name: String): ByteArray {
        val b = ByteArray(72)
        val bc = le16Bytes(no)
        System.arraycopy(bc, 0, b, 0, 2)                 // User number (little-endian)
        // The name occupies bytes 11-34, and the number as text occupies bytes 48-71.
        System.arraycopy(fixed(name, 24), 0, b, 11, 24)  // Name
        System.arraycopy(fixed(no.toString(), 24), 0, b, 48, 24) // User number as text
        return b
    }

    /** 28-byte user record. */
    internal fun userRecord28(no: Int, name: String): ByteArray {
        val b = ByteArray(28)
        System.arraycopy(le16Bytes(no), 0, b, 0, 2)       // User number
        System.arraycopy(fixed(name, 8), 0, b, 8, 8)      // Name
        b[21] = 1
        // The dword copy at 24 repeats the number written as a word at offset 0.
        System.arraycopy(le32Bytes(no), 0, b, 24, 4)      // User number as dword
        return b
    }

    /** UTF-8 [text] truncated to at most [size]-1 bytes so it stays null-terminated. */
    private fun fixed(text: String, size: Int): ByteArray {
        val out = ByteArray(size)
        var used = 0
        // Input is trimmed and code points are never split. Example with size 8: "José Luis"
        // becomes "José L", which is 7 bytes.
        for (ch in text.trim().codePoints().toArray()) {
            val cs = Character.toChars(ch)
            val bytes = String(cs).toByteArray(Charsets.UTF_8)
            // Truncates at size-1 bytes so at least one trailing zero byte remains.
            if (used + bytes.size > size - 1) break
            System.arraycopy(bytes, 0, out, used, bytes.size)
            used += bytes.size
        }
        return out
    }

    // ---------------- framing ----------------

    private class Frame(val cmd: Int, val session: Int, val data: ByteArray)

    /** one authenticated TCP conversation with the device. */
    private class Session @Throws(IOException::class) constructor(private val socket: Socket) {
        private val out = socket.getOutputStream()
        private val inp = socket.getInputStream()
        private var sessionId = 0
        /**
         * Chosen so the increment in send() gives 0 for the CMD_CONNECT packet.
         */
        private var replyId = USHORT_MAX - 1

        @Throws(IOException::class)
        fun connect(key: Int) {
            send(CMD_CONNECT)
            val f = readFrame()
            // Every later packet carries this session id, and the comm key is derived from it.
            sessionId = f.session // parsed from the reply header, not assumed
            if (f.cmd == ACK_UNAUTH) {
                send(CMD_AUTH, commKey(key, sessionId))
                val a = readFrame()
                if (a.cmd != ACK_OK)
                    throw IOException("Wrong Comm Key for the terminal (enter it as the password; 0 when none is set).")
            } else if (f.cmd != ACK_OK) {
                throw IOException("The terminal refused the connection (answer ${f.cmd}).")
            }
        }

        @Throws(IOException::class)
        fun exit() { send(CMD_EXIT); readFrame() }

        /** send a command expecting a single reply; returns it without judging ok/not. */
        @Throws(IOException::class)
        fun request(cmd: Int, data: ByteArray = ByteArray(0)): Frame { send(cmd, data); return readFrame() }

        /** send a control command and require an OK reply. */
        @Throws(IOException::class)
        fun command(cmd: Int, data: ByteArray = ByteArray(0)) {
            val f = request(cmd, data)
            if (f.cmd != ACK_OK) throw IOException("The terminal refused a command (answer ${f.cmd}).")
        }

        /** total number of stored attendance records (cheap — one small round trip). */
        @Throws(IOException::class)
        fun recordCount(): Int {
            send(CMD_FREE_SIZES)
            val f = readFrame()
            if (f.cmd != ACK_OK || f.data.size < 36)
                throw IOException("The terminal sent no record count.")
            // The count is the dword at offset 32, which is why at least 36 bytes are required.
            return le32(f.data, 32)
        }

        /** read a whole buffer, either inline or in chunks of at most MAX_CHUNK bytes. */
        @Throws(IOException::class)
        fun readBuffer(what: Int): ByteArray {
            val ask = ByteArray(11)
            // Byte 0 is 1, bytes 1-2 carry the buffer type little-endian, and the rest stay zero.
            ask[0] = 1
            ask[1] = (what and 0xff).toByte()
            ask[2] = (what shr 8 and 0xff).toByte()
            send(CMD_PREPARE_BUFFER, ask)
            val f = readFrame()
            if (f.cmd == CMD_DATA) return f.data // small buffer returned inline
            if (f.cmd == ACK_OK && f.data.size >= 5) {
                // Total buffer size is the dword at offset 1 of the OK reply.
                val size = le32(f.data, 1)
                val out = ByteArrayOutputStream()
                var start = 0
                while (start < size) {
                    // Example: size 100000 is fetched as 65472 bytes, then 34528 bytes.
                    val req = min(MAX_CHUNK, size - start)
                    val p = ByteArray(8)
                    // The request payload is the start offset followed by the length, both as
                    // little-endian dwords.
                    System.arraycopy(le32Bytes(start), 0, p, 0, 4)
                    System.arraycopy(le32Bytes(req), 0, p, 4, 4)
                    send(CMD_READ_BUFFER, p)
                    out.write(readChunk(req))
                    start += req
                }
                // Releases the device's prepared buffer once every chunk has been read.
                send(CMD_FREE_DATA); readFrame()
                return out.toByteArray()
            }
            throw IOException("The terminal would not give its attendance log.")
        }

        /** one chunk arrives as PREPARE_DATA (total size) + DATA (payload) [+ final ACK]. */
        @Throws(IOException::class)
        private fun readChunk(expected0: Int): ByteArray {
            val out = ByteArrayOutputStream()
            var expected = expected0
            while (true) {
                val f = readFrame()
                when (f.cmd) {
                    // A PREPARE_DATA frame overrides the requested size with the size the device
                    // announces.
                    CMD_PREPARE_DATA -> if (f.data.size >= 4) expected = le32(f.data, 0)
                    CMD_DATA -> out.write(f.data)
                    // An ACK that arrives before enough data is ignored and reading continues.
                    ACK_OK -> { if (out.size() >= expected) return out.toByteArray() }
                    ACK_ERROR -> throw IOException("The terminal stopped while sending its log.")
                }
                if (out.size() >= expected) {
                    // swallow the trailing ACK if it comes quickly, but never block on it
                    try { socket.soTimeout = 600; readFrame() } catch (_: Exception) {} finally { socket.soTimeout = 10000 }
                    return out.toByteArray()
                }
            }
        }

        @Throws(IOException::class)
        fun send(cmd: Int, data: ByteArray = ByteArray(0)) {
            // The checksum is computed with its own field set to 0; the checksum then goes into
            // that slot in the packet that is sent.
            val body = le16Bytes(cmd) + le16Bytes(0) + le16Bytes(sessionId) + le16Bytes(replyId) + data
            val chk = checksum(body)
            // replyId wraps modulo 65535, so starting from 65534 the first packet carries reply id
            // 0.
            replyId = (replyId + 1) % USHORT_MAX
            val packet = le16Bytes(cmd) + le16Bytes(chk) + le16Bytes(sessionId) + le16Bytes(replyId) + data
            val head = byteArrayOf(0x50, 0x50, 0x82.toByte(), 0x7d) + le32Bytes(packet.size)
            out.write(head + packet)
            out.flush()
        }

        @Throws(IOException::class)
        fun readFrame(): Frame {
            val h = readFully(8)
            if (h[0] != 0x50.toByte() || h[1] != 0x50.toByte() ||
                h[2] != 0x82.toByte() || h[3] != 0x7d.toByte())
                throw IOException("This does not look like a ZKTeco terminal (wrong answer on this port).")
            val len = le32(h, 4)
            // At least the 8-byte packet header must be present; the upper bound caps the
            // allocation made for a single frame.
            if (len < 8 || len > 16_000_000) throw IOException("The terminal sent a broken answer.")
            val p = readFully(len)
            // cmd sits at offset 0 and the session at offset 4; the payload follows the 8-byte
            // packet header.
            return Frame(le16(p, 0), le16(p, 4), p.copyOfRange(8, p.size))
        }

        @Throws(IOException::class)
        private fun readFully(n: Int): ByteArray {
            val buf = ByteArray(n)
            var off = 0
            while (off < n) {
                val r = inp.read(buf, off, n - off)
                if (r < 0) throw IOException("The terminal closed the connection.")
                off += r
            }
            return buf
        }
    }

    // ---------------- attendance parsing ----------------

    /**
     * Parse the attendance log block. Records are packed back-to-back; the total
     * length is in the first dword so the stride is derived (totalSize/N),
     * which selects one of the supported row shapes (8, 16 or other sizes).
     */
    internal fun parseAttendance(deviceId: String, data: ByteArray, records: Int): List<PunchEvent> {
        if (data.size < 4 || records <= 0) return emptyList()
        val total = le32(data, 0)
        // Stride is total/records with integer division, e.g. total 400 over 10 records gives 40;
        // a zero total falls back to 40.
        val recSize = if (total > 0) total / records else 40
        // Characters outside [A-Za-z0-9_] become "_" so the device id is safe inside the punch id.
        val dev = deviceId.replace(Regex("[^A-Za-z0-9_]"), "_")
        val out = mutableListOf<PunchEvent>()
        // Rows start after the 4-byte total-length dword.
        var o = 4
        // Stops once a full row no longer fits, or when the derived stride is below 8.
        while (o + recSize <= data.size && recSize >= 8) {
            var uid = ""
            var type = 0
            var ctime = 0L
            var state = 0
            when (recSize) {
                8 -> { // uid w, state b, ctime dw, type b
                    uid = le16(data, o).toString()
                    state = data[o + 2].toInt() and 0xff
                    // Masked to keep the timestamp unsigned for values at or above 2^31.
                    ctime = le32(data, o + 3).toLong() and 0xFFFFFFFFL
                    type = data[o + 7].toInt() and 0xff
                }
                16 -> { // uid dw, ctime dw, state b, type b
                    uid = (le32(data, o).toLong() and 0xFFFFFFFFL).toString()
                    ctime = le32(data, o + 4).toLong() and 0xFFFFFFFFL
                    state = data[o + 8].toInt() and 0xff
                    type = data[o + 9].toInt() and 0xff
                }
                else -> { // b[2] + id str[24] + state b + ctime dw + type b ...
                    val idBytes = data.copyOfRange(o + 2, o + 26)
                    val zero = idBytes.indexOfFirst { it == 0.toByte() }
                    // The uid ends at the first zero byte, or uses all 24 bytes when none is
                    // found.
                    uid = String(idBytes, 0, if (zero < 0) idBytes.size else zero, Charsets.US_ASCII)
                    state = data[o + 26].toInt() and 0xff
                    ctime = le32(data, o + 27).toLong() and 0xFFFFFFFFL
                    type = data[o + 31].toInt() and 0xff
                }
            }
            o += recSize
            // o is already advanced, so skipped rows (blank or "0" uid) never stall the loop.
            if (uid.isBlank() || uid == "0") continue

            val cal = decodeTime(ctime)
            val ms = cal.timeInMillis
            val date = "%04d%02d%02d".format(
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)
            )
            // Device id, uid and whole-second time make the id repeatable across re-downloads of
            // the same log.
            val id = "${dev}_${uid.replace(Regex("[^A-Za-z0-9_]"), "_")}_$ms"
            val punchType = when (type) {
                0 -> "checkIn"; 1 -> "checkOut"; 2 -> "breakOut"; 3 -> "breakIn"
                4 -> "overtimeIn"; 5 -> "overtimeOut"; else -> ""
            }
            val verifyType = when (state) {
                0 -> "password"; 1 -> "fingerprint"; 3 -> "card"; 15 -> "face"; else -> ""
            }
            out.add(PunchEvent(id, uid, "", ms, date, punchType, verifyType))
        }
        return out
    }

    /**
     * Decode the packed device timestamp into a calendar (device-local wall
     * clock). The value counts seconds, minutes, hours, days (31 per month),
     * months (12 per year) and years since 2000.
     */
    internal fun decodeTime(t0: Long): Calendar {
        // Example: 3661 decodes to 01:01:01 on 1 January 2000; 0 decodes to midnight of that day.
        var t = t0
        val second = (t % 60).toInt(); t /= 60
        val minute = (t % 60).toInt(); t /= 60
        val hour = (t % 24).toInt(); t /= 24
        val day = (t % 31).toInt() + 1; t /= 31
        val month = (t % 12).toInt(); t /= 12
        val year = t.toInt() + 2000
        // Interpreted in the default time zone; month is 0-based as Calendar expects and day is
        // already 1-based.
        return Calendar.getInstance().apply {
            // clear() zeroes the milliseconds, so timeInMillis is a whole second and ids stay
            // stable.
            clear()
            set(year, month, day, hour, minute, second)
        }
    }

    // ---------------- primitives ----------------

    private const val USHORT_MAX = 65535

    /** One's-complement 16-bit checksum over [p] (little-endian words). */
    internal fun checksum(p: ByteArray): Int {
        var s = 0
        var i = 0
        while (i + 1 < p.size) {
            s += (p[i].toInt() and 0xff) or ((p[i + 1].toInt() and 0xff) shl 8)
            // Folds the carry back in (one's-complement add), keeping s within 16 bits after each
            // word.
            if (s > 0xFFFF) s -= 0xFFFF
            i += 2
        }
        // An odd trailing byte is added as a low byte.
        if (i < p.size) s += p[i].toInt() and 0xff
        while (s > 0xFFFF) s -= 0xFFFF
        var c = s.inv()
        // Keeps the inverted value non-negative before it is masked to 16 bits.
        while (c < 0) c += 0xFFFF
        return c and 0xFFFF
    }

    /** ZK comm-key transform of [key] with the session id and [ticks]. */
    internal fun commKey(key: Int, session: Int, ticks: Int = 50): ByteArray {
        var k = 0
        for (i in 0 until 32) {
            // Reverses the 32 key bits into k: key 1 becomes 0x80000000 and key 0 stays 0.
            k = if ((key and (1 shl i)) != 0) (k shl 1) or 1 else k shl 1
        }
        k += session
        val b = le32Bytes(k)
        val x = byteArrayOf(
            (b[0].toInt() xor 'Z'.code).toByte(),
            (b[1].toInt() xor 'K'.code).toByte(),
            (b[2].toInt() xor 'S'.code).toByte(),
            (b[3].toInt() xor 'O'.code).toByte()
        )
        // Byte order after the swap is x[2], x[3], x[0], x[1]; the third output byte is the tick
        // value itself, not XORed.
        val sw = byteArrayOf(x[2], x[3], x[0], x[1])
        val t = ticks and 0xff
        return byteArrayOf(
            (sw[0].toInt() xor t).toByte(),
            (sw[1].toInt() xor t).toByte(),
            t.toByte(),
            (sw[3].toInt() xor t).toByte()
        )
    }

    internal fun le16(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)

    internal fun le32(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xff) or
            ((b[o + 1].toInt() and 0xff) shl 8) or
            ((b[o + 2].toInt() and 0xff) shl 16) or
            ((b[o + 3].toInt() and 0xff) shl 24)

    private fun le16Bytes(v: Int) = byteArrayOf(
        (v and 0xff).toByte(), ((v shr 8) and 0xff).toByte()
    )

    private fun le32Bytes(v: Int) = byteArrayOf(
        (v and 0xff).toByte(), ((v shr 8) and 0xff).toByte(),
        ((v shr 16) and 0xff).toByte(), ((v shr 24) and 0xff).toByte()
    )
}
