package com.zennero.app.viewmodel

import com.zennero.app.data.StaffMember
import com.zennero.app.data.TerminalClients
import com.zennero.app.data.TerminalDevice

/**
 * Adds [member] to each of the given [terminals] and reports which
 * terminals succeeded and which failed in a snack bar.
 */
internal fun sendStaffToTerminals(
    terminals: List<TerminalDevice>,
    member: StaffMember,
    viewModel: PosViewModel
) {
    val ok = mutableListOf<String>()
    val fail = mutableListOf<String>()
    // Each terminal is tried on its own, so one terminal's failure does not stop the rest.
    terminals.forEach { t ->
        try {
            TerminalClients.addUser(t, member.terminalNo, member.name)
            ok.add(t.name)
        } catch (e: Exception) {
            fail.add("${t.name}: ${e.message}")
        }
    }
    // With an empty terminals list both lists stay empty and an empty message is shown.
    val msg = buildString {
        if (ok.isNotEmpty()) append("✅ ${member.name} (No. ${member.terminalNo}) added on ${ok.joinToString()}. Now take the finger / face on the terminal.")
        if (fail.isNotEmpty()) {
            // Two spaces separate the parts only when both appear.
            if (isNotEmpty()) append("  ")
            append("❌ ${fail.joinToString("; ")}")
        }
    }
    viewModel.showSnackBar(msg)
}
