/*
 * Stands in for a ZKTeco attendance terminal on a TCP port (4370 by default; loopback only),
 * answering the commands data/ZkTecoClient sends: connect (with the comm-key handshake when a key
 * is set), the record count, the attendance log (one inline data packet), writing a user record
 * (72- or 28-byte layout), disable / enable / refresh and exit. It answers from the users and
 * punches it was given; each punch is reported as a fingerprint check-in.
 */
package stubs

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Calendar
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/** A ZKTeco terminal on [host]:[port] (0 = a free port) with comm key [commKey] (0 = none). */
class ZkTecoStub(host: String = "127.0.0.1", port: Int = 4370, private val commKey: Int = 0) {
    /** Users by number: the name written to the terminal. */
    val users: MutableMap<Int, String> = ConcurrentHashMap()
    val punches: MutableList<DevicePunch> = Collections.synchronizedList(mutableListOf())

    private val server: ServerSocket

    init {
        val address = InetAddress.getByName(host)
        require(address.isLoopbackAddress) { "Device stand-ins listen on loopback addresses only, not $host" }
        server = ServerSocket()
        server.bind(InetSocketAddress(address, port))
        Thread({
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                Thread({ socket.use { runCatching { talk(it) } } }, "rpos-zk-session").apply { isDaemon = true }.start()
            }
        }, "rpos-zk").apply { isDaemon = true }.start()
    }

    val port: Int get() = server.localPort

    fun stop() = server.close()

    private class Packet(val cmd: Int, val session: Int, val reply: Int, val data: ByteArray)

    /** One client conversation: a packet in, a packet out, until exit or the client hangs up. */
    private fun talk(socket: Socket) {
        val inp = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        var session = 0
        var signedIn = false
        while (true) {
            val p = read(inp) ?: return
            fun answer(cmd: Int, data: ByteArray = ByteArray(0)) = write(out, cmd, session, p.reply, data)
            when {
                p.cmd == CONNECT -> {
                    session = Random.nextInt(1, 0xFFFF)
                    signedIn = commKey == 0
                    answer(if (signedIn) ACK_OK else ACK_UNAUTH)
                }
                p.cmd == AUTH -> {
                    signedIn = p.data.size == 4 && p.data.contentEquals(keyAnswer(commKey, session, p.data[2].toInt() and 0xff))
                    answer(if (signedIn) ACK_OK else ACK_UNAUTH)
                }
                p.cmd == EXIT -> return answer(ACK_OK)
                !signedIn -> answer(ACK_UNAUTH)
                p.cmd == FREE_SIZES -> answer(ACK_OK, ByteArray(72).also { put32(it, 32, punches.size) })
                p.cmd == PREPARE_BUFFER && p.data.size >= 3 && le16(p.data, 1) == ATTENDANCE_LOG -> answer(DATA, attendanceLog())
                p.cmd == USER_WRQ && (p.data.size == 72 || p.data.size == 28) -> {
                    val no = le16(p.data, 0)
                    val name = if (p.data.size == 72) text(p.data, 11, 24) else text(p.data, 8, 8)
                    if (no == 0) answer(ACK_ERROR) else { users[no] = name; answer(ACK_OK) }
                }
                p.cmd in setOf(DISABLE, ENABLE, REFRESH, FREE_DATA) -> answer(ACK_OK)
                else -> answer(ACK_ERROR)
            }
        }
    }

    /** The log: its byte length, then one 40-byte row per punch (user id text, verify type, packed time, punch type). */
    private fun attendanceLog(): ByteArray {
        val rows = synchronized(punches) { punches.toList() }
        val out = ByteArray(4 + rows.size * 40)
        put32(out, 0, rows.size * 40)
        rows.forEachIndexed { i, p ->
            val o = 4 + i * 40
            out[o] = (i + 1).toByte()
            p.employeeNo.toByteArray().copyInto(out, o + 2, 0, minOf(p.employeeNo.length, 23))
            out[o + 26] = 1 // fingerprint
            put32(out, o + 27, packedTime(p.timeMs))
            out[o + 31] = 0 // check-in
        }
        return out
    }

    /** Seconds counted in the terminal's calendar: 31-day months, 12-month years from 2000, local time. */
    private fun packedTime(ms: Long): Int {
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        val days = ((c.get(Calendar.YEAR) - 2000) * 12 + c.get(Calendar.MONTH)) * 31 + c.get(Calendar.DAY_OF_MONTH) - 1
        return ((days * 24 + c.get(Calendar.HOUR_OF_DAY)) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)
    }

    /** The four bytes a client holding [key] sends for [session]: the key's bits reversed plus the session, masked. */
    private fun keyAnswer(key: Int, session: Int, ticks: Int): ByteArray {
        val k = Integer.reverse(key) + session
        val b = ByteArray(4).also { put32(it, 0, k) }
        val x = byteArrayOf(b[0] xor 'Z', b[1] xor 'K', b[2] xor 'S', b[3] xor 'O')
        return byteArrayOf((x[2].toInt() xor ticks).toByte(), (x[3].toInt() xor ticks).toByte(), ticks.toByte(), (x[1].toInt() xor ticks).toByte())
    }

    private infix fun Byte.xor(c: Char) = (toInt() xor c.code).toByte()

    private fun read(inp: DataInputStream): Packet? {
        val head = ByteArray(8)
        runCatching { inp.readFully(head) }.getOrElse { return null }
        if (head[0] != 0x50.toByte() || head[1] != 0x50.toByte() || head[2] != 0x82.toByte() || head[3] != 0x7d.toByte()) return null
        val len = le32(head, 4)
        if (len < 8 || len > 1_000_000) return null
        val p = ByteArray(len).also { inp.readFully(it) }
        // The client sums the packet with its checksum field zero and the reply id before its increment.
        val check = p.copyOf().also { it[2] = 0; it[3] = 0; put16(it, 6, (le16(p, 6) + 0xFFFE) % 0xFFFF) }
        if (checksum(check) != le16(p, 2)) return null
        return Packet(le16(p, 0), le16(p, 4), le16(p, 6), p.copyOfRange(8, p.size))
    }

    private fun write(out: OutputStream, cmd: Int, session: Int, reply: Int, data: ByteArray) {
        val p = ByteArray(8 + data.size)
        put16(p, 0, cmd); put16(p, 4, session); put16(p, 6, reply)
        data.copyInto(p, 8)
        put16(p, 2, checksum(p))
        val head = byteArrayOf(0x50, 0x50, 0x82.toByte(), 0x7d, 0, 0, 0, 0).also { put32(it, 4, p.size) }
        out.write(ByteArrayOutputStream().apply { write(head); write(p) }.toByteArray())
        out.flush()
    }

    /** The client's 16-bit checksum: little-endian words summed modulo 0xFFFF, inverted and kept non-negative. */
    private fun checksum(p: ByteArray): Int {
        var s = 0
        for (i in p.indices step 2) {
            s += (p[i].toInt() and 0xff) or (if (i + 1 < p.size) (p[i + 1].toInt() and 0xff) shl 8 else 0)
            if (s > 0xFFFF) s -= 0xFFFF
        }
        var c = s.inv()
        while (c < 0) c += 0xFFFF
        return c and 0xFFFF
    }

    private fun text(b: ByteArray, from: Int, size: Int): String {
        val end = (from until from + size).firstOrNull { b[it] == 0.toByte() } ?: (from + size)
        return String(b, from, end - from, Charsets.UTF_8)
    }

    private fun le16(b: ByteArray, o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)
    private fun le32(b: ByteArray, o: Int) = le16(b, o) or (le16(b, o + 2) shl 16)
    private fun put16(b: ByteArray, o: Int, v: Int) { b[o] = v.toByte(); b[o + 1] = (v shr 8).toByte() }
    private fun put32(b: ByteArray, o: Int, v: Int) { put16(b, o, v); put16(b, o + 2, v ushr 16) }

    private companion object {
        const val CONNECT = 1000
        const val EXIT = 1001
        const val ENABLE = 1002
        const val DISABLE = 1003
        const val REFRESH = 1013
        const val AUTH = 1102
        const val FREE_SIZES = 50
        const val FREE_DATA = 1502
        const val PREPARE_BUFFER = 1503
        const val DATA = 1501
        const val USER_WRQ = 8
        const val ACK_OK = 2000
        const val ACK_ERROR = 2001
        const val ACK_UNAUTH = 2005
        const val ATTENDANCE_LOG = 13
    }
}
