package com.zennero.app.ui.screens

/** Auto-start card: reports the firewall check as "ok" or "blocked". */
fun autoStartCardCheckFw(checkFw: () -> Boolean): String =
    if (checkFw()) "ok" else "blocked"
