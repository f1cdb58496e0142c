package com.zennero.app.ui.screens

/** Auto-start card: runs the firewall fix and returns whether it succeeded. */
fun autoStartCardFixFw(fixFw: () -> Boolean): Boolean =
    fixFw()
