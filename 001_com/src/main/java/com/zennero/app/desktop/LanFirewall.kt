package com.zennero.app.desktop

import java.io.File

/**
 * Windows Firewall rule that lets LAN devices reach the sync listener on
 * TCP port 8765.
 */
object LanFirewall {

    private const val RULE = "RPOS Wi-Fi sync"

    /** "RPOS Wi-Fi sync" exists, is enabled and allows, and no enabled inbound
     *  rule BLOCKS an rpos program. One PowerShell run that prints OK or NO. */
    fun isOk(): Boolean = try {
        // The exit code is ignored and only the trimmed output's ending counts, so warnings
        // printed before OK still pass.
        runPowerShell(
            "\$a = @(Get-NetFirewallRule -DisplayName '" + RULE + "' -ErrorAction SilentlyContinue | Where-Object { \$_.Enabled -eq 'True' -and \$_.Action -eq 'Allow' }).Count; " +
            "\$b = @(Get-NetFirewallRule -Direction Inbound -Action Block -Enabled True -ErrorAction SilentlyContinue | Where-Object { (\$_.DisplayName -match '(?i)rpos') -or ((\$_ | Get-NetFirewallApplicationFilter -ErrorAction SilentlyContinue).Program -match '(?i)rpos') }).Count; " +
            "if (\$a -gt 0 -and \$b -eq 0) { 'OK' } else { 'NO' }"
        ).second.endsWith("OK")
    } catch (e: Exception) {
        // If PowerShell cannot run at all, the check reads as not OK.
        false
    }

    /** Write the whole fix to ONE script and run it ONCE elevated: removes
     *  any inbound rpos BLOCK rule (by name or program path), (re)creates the
     *  named Allow rule, and (re)adds a netsh allow rule for the same port.
     *  One UAC prompt; true if the check passes after it. */
    fun fix(): Boolean = try {
        val script = File.createTempFile("rpos_fw_", ".ps1")
        // The order matters: blocking rules go first, and the named rule is deleted before it is
        // recreated, so repeated fixes never pile up duplicates.
        script.writeText(
            "Get-NetFirewallRule -Direction Inbound -Action Block -ErrorAction SilentlyContinue | " +
            "Where-Object { (\$_.DisplayName -match '(?i)rpos') -or ((\$_ | Get-NetFirewallApplicationFilter -ErrorAction SilentlyContinue).Program -match '(?i)rpos') } | " +
            "Remove-NetFirewallRule\r\n" +
            "Get-NetFirewallRule -DisplayName '" + RULE + "' -ErrorAction SilentlyContinue | Remove-NetFirewallRule\r\n" +
            "New-NetFirewallRule -DisplayName '" + RULE + "' -Direction Inbound -Protocol TCP -LocalPort 8765" +
            " -Action Allow -Profile Any | Out-Null\r\n" +
            "netsh advfirewall firewall delete rule name='" + RULE + " netsh' | Out-Null\r\n" +
            "netsh advfirewall firewall add rule name='" + RULE + " netsh' dir=in action=allow protocol=TCP localport=8765 profile=any | Out-Null\r\n"
        )
        // The path sits inside a single-quoted PowerShell literal, where a quote is escaped by
        // doubling it.
        val path = script.absolutePath.replace("'", "''")
        // -Wait blocks until the elevated script exits, so the cleanup and recheck below see its
        // result. A declined UAC prompt just leads to a failing recheck.
        runPowerShell(
            "Start-Process powershell -Verb RunAs -Wait -WindowStyle Hidden -ArgumentList '-NoProfile','-ExecutionPolicy','Bypass','-File','$path'"
        )
        script.delete()
        isOk()
    } catch (e: Exception) {
        false
    }

    private fun runPowerShell(command: String): Pair<Int, String> {
        val process = ProcessBuilder(
            "powershell", "-NoProfile", "-ExecutionPolicy", "Bypass", "-Command", command
        ).redirectErrorStream(true).start()
        // Output is drained before waitFor so a full pipe cannot stall the child. stderr is merged
        // into it.
        val output = process.inputStream.bufferedReader().readText().trim()
        return process.waitFor() to output
    }
}
