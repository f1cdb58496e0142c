package com.zennero.app.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Looks for a touch screen off the UI thread. */
internal suspend fun touchKeyboardCheck(): Boolean = withContext(Dispatchers.IO) { hasTouchScreen() }

/**
 * True when Windows lists a working touch screen among its input devices. Other systems, and a
 * PowerShell that can't run, read as no touch screen.
 */
internal fun hasTouchScreen(): Boolean = runCatching {
    if (!(System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)) return false
    val p = ProcessBuilder(
        "powershell", "-NoProfile", "-NonInteractive", "-Command",
        "@(Get-PnpDevice -PresentOnly -Status OK -ErrorAction SilentlyContinue | " +
            "Where-Object { \$_.FriendlyName -match 'touch ?screen' }).Count",
    ).redirectErrorStream(true).start()
    // Output is drained before waiting so a full pipe cannot stall the child.
    val out = p.inputStream.bufferedReader().readText()
    p.waitFor()
    (out.trim().lines().lastOrNull()?.trim()?.toIntOrNull() ?: 0) > 0
}.getOrDefault(false)
