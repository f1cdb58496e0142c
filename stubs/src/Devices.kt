/*
 * Starts the device stand-ins for a try of the program: two cameras, a Hikvision terminal and a
 * ZKTeco terminal, each on its own loopback address so the program's LAN scans (RPOS_SCAN_NETS=127.0.0)
 * find them on the ports they sweep (80 and 4370).
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.util.Calendar

/**
 * args = [first address (127.0.0.20)] [password (admin12345)] [staff file]. The cameras take the
 * first two addresses, the Hikvision terminal the third, the ZKTeco terminal (no comm key) the
 * fourth. Each line of the staff file, `<number> <name> [HH:mm]`, is a user of both terminals
 * with a punch on the ZKTeco terminal today at that time (or at start). `punch <number>` typed on
 * the console punches now on the ZKTeco terminal, `punch <number> hik` on the Hikvision one.
 */
fun main(args: Array<String>) {
    val first = InetAddress.getByName(args.getOrNull(0) ?: "127.0.0.20").address
    fun at(i: Int) = InetAddress.getByAddress(first.copyOf().also { it[3] = (it[3] + i).toByte() }).hostAddress
    val password = args.getOrNull(1) ?: "admin12345"
    val hikCam = CameraStub(at(0), 80, CameraStub.HIKVISION, password = password)
    val dahuaCam = CameraStub(at(1), 80, CameraStub.DAHUA, password = password)
    val hik = HikvisionTerminalStub(at(2), 80, password = password)
    val zk = ZkTecoStub(at(3), 4370)
    args.getOrNull(2)?.let(::File)?.readLines()?.map { it.trim().split(Regex("\\s+")) }?.filter { it[0].isNotEmpty() }?.forEach { f ->
        val time = f.drop(1).lastOrNull()?.takeIf { Regex("""\d{1,2}:\d{2}""").matches(it) }
        val name = f.drop(1).filter { it != time }.joinToString(" ")
        hik.users[f[0]] = name
        f[0].toIntOrNull()?.let { zk.users[it] = name }
        val c = Calendar.getInstance()
        if (time != null) c.apply { set(Calendar.HOUR_OF_DAY, time.substringBefore(':').toInt()); set(Calendar.MINUTE, time.substringAfter(':').toInt()); set(Calendar.SECOND, 0) }
        zk.punches += DevicePunch(f[0], c.timeInMillis)
    }
    println("Hikvision camera  http://${hikCam.host}:${hikCam.port}  (user admin, password $password)")
    println("Dahua camera      http://${dahuaCam.host}:${dahuaCam.port}  (user admin, password $password)")
    println("Hikvision terminal ${hik.host}:${hik.port}  (user admin, password $password)")
    println("ZKTeco terminal   ${at(3)}:${zk.port}  (comm key 0)")
    println("Type `punch <number>` to punch on the ZKTeco terminal now, `punch <number> hik` on the Hikvision one.")
    generateSequence(::readLine).map { it.trim().split(Regex("\\s+")) }.filter { it.size >= 2 && it[0] == "punch" }.forEach { w ->
        (if (w.getOrNull(2) == "hik") hik.punches else zk.punches) += DevicePunch(w[1], System.currentTimeMillis())
        println("punched ${w[1]}")
    }
    Thread.currentThread().join()
}
