package com.zennero.app.data

import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.print.DocFlavor
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.standard.JobName
import javax.print.attribute.standard.PrinterIsAcceptingJobs

/**
 * The PC's own installed printers (USB receipt printers and the like), reached through the
 * system print service. A printer address for one of them is [PREFIX] followed by the printer's
 * name, e.g. "WIN:EPSON TM-T20II". Bytes go out unchanged, so ESC/POS commands reach the printer.
 * The spooler queue is read and cleared with PowerShell, as on Windows only it can be.
 */
object WindowsPrinters {

    private const val PREFIX = "WIN:"

    /** The installed printers, each as a printer address. */
    fun installed(): List<String> = try {
        PrintServiceLookup.lookupPrintServices(null, null).map { PREFIX + it.name }
    } catch (_: Exception) {
        emptyList()
    }

    fun isWindowsAddress(address: String): Boolean = address.trim().startsWith(PREFIX, ignoreCase = true)

    /** The printer name inside an address; a plain name is returned as it is. */
    fun nameOf(address: String): String =
        if (isWindowsAddress(address)) address.trim().substring(PREFIX.length).trim() else address.trim()

    /** Installed and accepting jobs (the print service reports an offline printer as not accepting). */
    fun isWorking(name: String): Boolean {
        val service = service(name) ?: return false
        return service.getAttribute(PrinterIsAcceptingJobs::class.java) != PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS
    }

    /** Sends raw bytes as one print job; true when the spooler took it. */
    fun printRaw(name: String, bytes: ByteArray): Boolean = send(name, bytes) == null

    /** Prints [text] as a receipt (reset, text, feed and cut); null when sent, else the error. */
    fun printText(name: String, text: String): String? {
        val body = text.replace("\r\n", "\n").replace("\r", "\n").toByteArray(Charsets.US_ASCII)
        return send(name, byteArrayOf(0x1B, 0x40) + body + "\n\n\n\n".toByteArray() + byteArrayOf(0x1D, 0x56, 0x41, 0x00))
    }

    /** Jobs waiting in the printer's spooler queue, or null when that can't be read. */
    fun queuedJobCount(name: String): Int? =
        powerShell("@(Get-PrintJob -PrinterName '${quoted(name)}' -ErrorAction Stop).Count")?.toIntOrNull()

    /** Removes every job from the printer's spooler queue; returns how many there were. */
    fun deleteQueuedJobs(name: String): Int = powerShell(
        "\$j = @(Get-PrintJob -PrinterName '${quoted(name)}' -ErrorAction Stop); " +
            "\$j | Remove-PrintJob -ErrorAction SilentlyContinue; \$j.Count",
    )?.toIntOrNull() ?: 0

    private fun service(name: String): PrintService? = try {
        val n = nameOf(name)
        PrintServiceLookup.lookupPrintServices(null, null).firstOrNull { it.name.equals(n, ignoreCase = true) }
    } catch (_: Exception) {
        null
    }

    private fun send(name: String, bytes: ByteArray): String? {
        val service = service(name) ?: return "No installed printer named ${nameOf(name)}."
        return try {
            val attrs = HashPrintRequestAttributeSet().apply { add(JobName("RPOS", null)) }
            service.createPrintJob().print(SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), attrs)
            null
        } catch (e: Exception) {
            e.message ?: e.javaClass.simpleName
        }
    }

    /** Single quotes are doubled for a single-quoted PowerShell string. */
    private fun quoted(s: String) = nameOf(s).replace("'", "''")

    /** Last output line of a PowerShell command, or null off Windows or on failure. */
    private fun powerShell(command: String): String? {
        if (!(System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)) return null
        return try {
            // -EncodedCommand takes Base64 of UTF-16LE text, so the printer name arrives intact.
            val enc = Base64.getEncoder().encodeToString(command.toByteArray(Charsets.UTF_16LE))
            val p = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", enc)
                .redirectErrorStream(true).start()
            p.outputStream.close()
            // Output is drained on its own thread while waiting so a full pipe cannot stall the child.
            var out = ""
            val reader = Thread { out = try { p.inputStream.bufferedReader().readText() } catch (_: Exception) { "" } }
                .apply { isDaemon = true; start() }
            val done = p.waitFor(30, TimeUnit.SECONDS)
            if (!done) p.destroyForcibly()
            reader.join(5000)
            if (!done || p.exitValue() != 0) null
            else out.lines().lastOrNull { it.isNotBlank() }?.trim()
        } catch (_: Exception) {
            null
        }
    }
}
