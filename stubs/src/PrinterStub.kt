/*
 * Stands in for a network receipt/kitchen printer (ESC/POS over raw TCP, port 9100): it listens on
 * 127.0.0.1 and writes each job it receives, one TCP connection = one job, to a file in its jobs
 * folder. The program never asks a printer for status bytes, so it answers nothing. A connection
 * that sends nothing (the program's online probe and the LAN sweep) leaves no file.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** A running printer stand-in; its jobs land in [jobsDir] as `job-<time>-<n>.bin`, the raw bytes. */
class PrinterStub private constructor(private val server: ServerSocket, val jobsDir: File) {
    private val count = AtomicInteger()

    val port: Int get() = server.localPort

    /** The jobs received so far, oldest first. */
    fun jobs(): List<File> = jobsDir.listFiles { f -> f.name.endsWith(".bin") }.orEmpty().sortedBy { it.name }

    fun stop() = server.close()

    override fun toString() = "printer on 127.0.0.1:$port, jobs in ${jobsDir.absolutePath}"

    private fun accept() {
        while (!server.isClosed) {
            val socket = try { server.accept() } catch (_: SocketException) { return }
            thread(isDaemon = true, name = "rpos-printer-job") {
                val bytes = socket.use { it.getInputStream().readBytes() }
                if (bytes.isNotEmpty()) {
                    // The time and a running number keep the names unique and in arrival order.
                    val name = "job-%d-%04d.bin".format(System.currentTimeMillis(), count.incrementAndGet())
                    val part = File(jobsDir, "$name.part")
                    part.writeBytes(bytes)
                    part.renameTo(File(jobsDir, name))
                }
            }
        }
    }

    companion object {
        /** Starts a printer on [port] (9100 as a real one; 0 = a free port) writing into [jobsDir]. */
        fun start(port: Int = 9100, jobsDir: File): PrinterStub {
            jobsDir.mkdirs()
            val stub = PrinterStub(ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")), jobsDir)
            thread(isDaemon = true, name = "rpos-printer") { stub.accept() }
            return stub
        }
    }
}
