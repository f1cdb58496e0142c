package com.zennero.app.desktop

import java.util.Base64

/**
 * Starts the app together with Windows through the current user's Run key.
 *
 * It writes under HKCU, which needs no elevation.
 */
object WindowsAutoStart {

    /**
     * A raw string keeps the backslashes literal for reg.exe.
     */
    private const val KEY = """HKCU\Software\Microsoft\Windows\CurrentVersion\Run"""
    private const val NAME = "RPOS_Billing"

    private val isWindows: Boolean
        get() = (System.getProperty("os.name") ?: "").contains("Windows", ignoreCase = true)

    /** The installed .exe, to start - or null when this isn't an installed Windows build. */
    fun launcherPath(): String? = runCatching {
        if (!isWindows) return null
        // The command can be unavailable, and then there is nothing to register.
        val exe = ProcessHandle.current().info().command().orElse(null) ?: return null
        // Only ever start the launcher itself, never a plain JVM.
        exe.takeIf { it.endsWith("RPOS_Billing.exe", ignoreCase = true) }
    }.getOrNull()

    private fun run(vararg args: String): Pair<Int, String> = runCatching {
        val p = ProcessBuilder(*args).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        // Output is read before waiting. Any exception reports -1 and empty output, which callers
        // see as failure.
        p.waitFor() to out
    }.getOrDefault(-1 to "")

    fun isEnabled(): Boolean {
        if (launcherPath() == null) return false
        val (code, out) = run("reg", "query", KEY, "/v", NAME)
        return code == 0 && out.contains(NAME, ignoreCase = true)
    }

    /**
     * Either registers or removes the Run entry.
     */
    fun set(enabled: Boolean): Boolean {
        val exe = launcherPath() ?: return false
        val (code, _) = if (enabled) {
            // Quoted, because a path with spaces breaks the Run entry otherwise.
            // The script is sent encoded, so PowerShell receives the path intact.
            val ps = """Set-ItemProperty -Path 'HKCU:\Software\Microsoft\Windows\CurrentVersion\Run' -Name '$NAME' -Value ('"' + '${exe.replace("'", "''")}' + '"')"""
            // -EncodedCommand takes Base64 of UTF-16LE text.
            val enc = Base64.getEncoder().encodeToString(ps.toByteArray(Charsets.UTF_16LE))
            run("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", enc)
        } else {
            run("reg", "delete", KEY, "/v", NAME, "/f")
        }
        // Removing something that was never there is not a failure.
        return code == 0 || !enabled
    }

    /**
     * Starts the installed app again once the installer process [installerPid] has exited.
     */
    fun reopenAfter(installerPid: Long): Boolean {
        val exe = launcherPath() ?: return false
        return runCatching {
            // Wait-Process returns at once if the installer has already exited. The PID is a
            // number, so it can't alter the script.
            val cmd = "Wait-Process -Id $installerPid -ErrorAction SilentlyContinue; " +
                "Start-Sleep -Seconds 2; " +
                "Start-Process -FilePath '${exe.replace("'", "''")}'"
            // WindowStyle Hidden keeps the console window from showing.
            ProcessBuilder("powershell", "-NoProfile", "-WindowStyle", "Hidden", "-Command", cmd).start()
            // True only means PowerShell was launched. Nothing waits for the app to start.
            true
        }.getOrDefault(false)
    }
}
