package com.zennero.app.desktop

import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock

/**
 * One app process per user: a file lock decides, and a loopback socket lets
 * a second launch ask the running instance to show its window.
 */
object SingleInstance {

    /**
     * Both launches must agree on this fixed loopback port. If another program owns it, the server
     * start fails and probes return false.
     */
    private const val PORT = 47931
    private var lock: FileLock? = null
    private var server: ServerSocket? = null

    /**
     * true → this is the only instance and the UI may start. false → a live
     * instance already runs (it has been asked to show itself); caller exits.
     */
    fun acquire(lockDir: File, onShowRequest: () -> Unit): Boolean {
        lockDir.mkdirs()
        // A live instance answers the probe.
        if (askOpenOne()) return false
        val got = runCatching {
            // tryLock gives null when another process holds the lock, and an exception is mapped
            // to null too. The lock stays held until this process exits.
            val raf = RandomAccessFile(File(lockDir, "rpos.lock"), "rw")
            runCatching { raf.channel.tryLock() }.getOrNull().also { if (it == null) raf.close() }
        }.getOrNull()
        if (got == null) {
            // A second probe catches a holder whose listener was not yet up at the first probe.
            askOpenOne() // another process holds the lock
            return false
        }
        lock = got
        // A failed listener is ignored: this instance still runs, it just cannot be raised by
        // later launches.
        runCatching {
            val srv = ServerSocket(PORT, 5, InetAddress.getLoopbackAddress())
            server = srv
            Thread {
                while (!srv.isClosed) runCatching {
                    srv.accept().use { s ->
                        if (s.getInputStream().bufferedReader().readLine() == "show") {
                            s.getOutputStream().apply {
                                write("rpos\n".toByteArray())
                                flush()
                            }
                            onShowRequest()
                        }
                    }
                }
            }.apply {
                // Daemon, so the accept loop never keeps the JVM alive after the UI exits.
                isDaemon = true
                name = "rpos-single-instance"
                start()
            }
        }
        return true
    }

    /** A live instance answers the probe and raises its window. */
    private fun askOpenOne(): Boolean = runCatching {
        Socket().use { s ->
            s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 500)
            s.soTimeout = 1500
            s.getOutputStream().apply {
                write("show\n".toByteArray())
                flush()
            }
            // Any reply other than "rpos", a timeout or a refused connection counts as no live
            // instance.
            s.getInputStream().bufferedReader().readLine() == "rpos"
        }
    }.getOrDefault(false)
}
