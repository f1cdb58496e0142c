package com.zennero.app.data

import com.zennero.app.model.PrinterUtils
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * Windows-only helpers for reaching TCP printers on fixed LAN IPs outside the PC's own subnets:
 *
 * 1. [findFixedIpPrinters] - give the PC an address on each factory subnet, sweep TCP 9100 on each, remove the
 *    addresses again and keep one only on subnets where a printer was found.
 * 2. [connectToPrinterNetwork] - add one address on the selected printer's subnet so this PC can reach that printer.
 *
 * Adding an address needs elevation. Each method writes one PowerShell script to a file, runs it elevated
 * via `Start-Process -Verb RunAs -Wait`, and reads the result file. A declined prompt returns null.
 */
object PrinterNetwork {
    /** Factory-default printer subnets, scanned when not already local. */
    val factorySubnets = listOf(
        "192.168.123", "192.168.100", "192.168.101", "192.168.1", "192.168.0",
        "192.168.192", "192.168.2", "192.168.10", "10.10.10"
    )

    /** Preamble that picks the interface carrying the default route. */
    private const val PICK_INTERFACE = """${'$'}ErrorActionPreference = 'SilentlyContinue'
${'$'}if = (Get-NetRoute -DestinationPrefix '0.0.0.0/0' | Sort-Object RouteMetric, InterfaceMetric | Select-Object -First 1).InterfaceAlias
if (-not ${'$'}if) { exit 3 }
netsh interface ipv4 set interface interface="${'$'}if" dhcpstaticipcoexistence=enabled | Out-Null"""

    /**
     * A non-null AppPaths.dataRoot makes every helper here behave as on a non-Windows system.
     */
    private fun isWindows(): Boolean =
        (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true) && AppPaths.dataRoot == null

    /** Network of an IPv4 address is its /24 ("192.168.123" for "192.168.123.x"), else null. */
    fun subnetOf(ip: String): String? =
        Regex("""^(\d{1,3}\.\d{1,3}\.\d{1,3})\.\d{1,3}$""").find(ip.trim())?.groupValues?.get(1)

    /** True when this printer address needs a helper IP before Windows can reach it. */
    fun needsHelperAddress(address: String): Boolean {
        val net = subnetOf(address.substringBefore(':')) ?: return false
        return isWindows() && net !in PrinterUtils.localSubnets()
    }

    /** Helper IP for a subnet: .249 unless it matches the printer itself, then .248. */
    private fun helperIp(net: String, avoid: String? = null): String {
        val candidate = "$net.249"
        return if (avoid == candidate) "$net.248" else candidate
    }

    /**
     * A free address on [net] for this PC to take as helper: the first of .249 down to .240 that
     * nothing answers on, or null when all answer, [net] is not an "a.b.c" prefix (no name lookups)
     * or a scanNets setting leaves [net] out.
     */
    fun suggestHelperAddress(net: String): String? {
        if (subnetOf("$net.0") == null || HostSettings.scanNets()?.contains(net) == false) return null
        return (249 downTo 240).map { "$net.$it" }.firstOrNull { ip ->
            !runCatching { InetAddress.getByName(ip).isReachable(400) }.getOrDefault(true)
        }
    }

    /** Run a PowerShell body elevated (one UAC prompt) and return what it wrote to the result file,
     *  or null if it could not run or the user declined the prompt. */
    private fun runElevated(script: String): String? {
        if (!isWindows()) return null
        val dir = AppPaths.dataDir(".rpos_data")
        val ps1 = File(dir, "printer_network.ps1")
        val result = File(dir, "printer_network.txt")
        // Removing the old result first keeps a file from an earlier run from being read as this
        // run's output.
        result.delete()
        // Single quotes are doubled because the path is placed inside single-quoted PowerShell
        // strings.
        ps1.writeText(script.replace("RESULT_FILE", result.absolutePath.replace("'", "''")), Charsets.UTF_8)
        val path = ps1.absolutePath.replace("'", "''")
        // The path is wrapped in double quotes so a path with spaces reaches -File as one
        // argument.
        val launcher =
            "try { Start-Process powershell -Verb RunAs -Wait -WindowStyle Hidden -ArgumentList @('-NoProfile','-ExecutionPolicy','Bypass','-File',('\"' + '" +
                path + "' + '\"')); exit 0 } catch { exit 1 }"
        return try {
            val p = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", launcher)
                .redirectErrorStream(true).start()
            Thread { runCatching { p.inputStream.readBytes() } }.apply { isDaemon = true }.start() // drain so the process cannot block on a full pipe
            // If the process is still running after the timeout, exitValue throws, and the catch
            // turns that into null.
            p.waitFor(3, TimeUnit.MINUTES)
            // The launcher exits 1 when Start-Process fails, for example on a declined prompt. An
            // empty string means the script ran but wrote no result.
            if (p.exitValue() != 0) null else if (result.exists()) result.readText(Charsets.UTF_8) else ""
        } catch (e: Exception) {
            null
        } finally {
            // The script file is deleted whatever happens. The result file is left in place.
            ps1.delete()
        }
    }

    /** Add an address on this printer's subnet so this PC can open sockets to that printer.
     *  Returns null when connected, or an error. */
    fun connectToPrinterNetwork(printerIp: String): String? {
        if (!isWindows()) return "Only possible on a Windows PC."
        val net = subnetOf(printerIp) ?: return "Not a valid IP address: $printerIp"
        // An address already on a local subnet needs no helper and counts as connected.
        if (net in PrinterUtils.localSubnets()) return null
        val helper = helperIp(net, printerIp.trim())
        val script = PICK_INTERFACE + """
netsh interface ipv4 add address name="${'$'}if" address=$helper mask=255.255.255.0 | Out-Null
if (${'$'}LASTEXITCODE -eq 0) { Set-Content -Path 'RESULT_FILE' -Value 'ok' }
"""
        val out = runElevated(script) ?: return "Windows permission was not given (choose Yes on the prompt)."
        return if (out.contains("ok")) null else "Windows could not add the network address."
    }

    /** Find fixed-IP printers on factory subnets. Adds a temporary address per subnet, sweeps port 9100
     *  on each subnet, keeps an address only where a printer was found, and returns hits of the form "ip:9100". */
    fun findFixedIpPrinters(): List<String>? {
        // A non-Windows system gives an empty list. Null is kept for a failed or declined elevated
        // run.
        if (!isWindows()) return emptyList()
        val own = PrinterUtils.localSubnets()
        // Under a scanNets setting only its networks may be swept; they count as local, so none is left.
        val nets = (HostSettings.scanNets() ?: factorySubnets).filter { it !in own }
        if (nets.isEmpty()) return emptyList()
        // For example, "'192.168.123','10.10.10'" becomes a PowerShell array literal.
        val netsArr = nets.joinToString(",") { "'$it'" }
        // Temporary .249 addresses use store=active. The sweep skips .249 and gives all connects
        // 2.5 s together. An address is re-added without store=active only where a printer
        // answered.
        val script = PICK_INTERFACE + "\n" + """
            ${'$'}nets = @($netsArr)
            foreach (${'$'}n in ${'$'}nets) { netsh interface ipv4 add address name="${'$'}if" address="${'$'}n.249" mask=255.255.255.0 store=active | Out-Null }
            Start-Sleep -Seconds 4
            ${'$'}found = @()
            foreach (${'$'}n in ${'$'}nets) {
                ${'$'}tries = foreach (${'$'}i in 1..254) { if (${'$'}i -ne 249) { ${'$'}c = New-Object Net.Sockets.TcpClient; [pscustomobject]@{ ip = "${'$'}n.${'$'}i"; c = ${'$'}c; t = ${'$'}c.ConnectAsync("${'$'}n.${'$'}i", 9100) } } }
                Start-Sleep -Milliseconds 2500
                ${'$'}found += ${'$'}tries | Where-Object { ${'$'}_.t.Status -eq 'RanToCompletion' -and ${'$'}_.c.Connected } | ForEach-Object { ${'$'}_.ip }
                ${'$'}tries | ForEach-Object { ${'$'}_.c.Close() }
            }
            foreach (${'$'}n in ${'$'}nets) {
                netsh interface ipv4 delete address name="${'$'}if" address="${'$'}n.249" | Out-Null
                if (${'$'}found | Where-Object { ${'$'}_.StartsWith("${'$'}n.") }) {
                    netsh interface ipv4 add address name="${'$'}if" address="${'$'}n.249" mask=255.255.255.0 | Out-Null
                }
            }
            Set-Content -Path 'RESULT_FILE' -Value ((@('done') + ${'$'}found) -join "`n")
        """.trimIndent()
        val out = runElevated(script) ?: return null
        return out.lines()
            .map { it.trim() }
            .filter { subnetOf(it) != null }
            .map { "$it:9100" }
    }
}
