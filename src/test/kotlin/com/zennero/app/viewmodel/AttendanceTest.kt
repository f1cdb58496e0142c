/*
 * Runs PosViewModel's attendance-terminal flows against ZkTecoStub. Punches are read into
 * uiState.attendance, a staff member is pushed onto the terminal, and a terminal that does not
 * answer is reported. withTerminal registers a single terminal that points at the stub and puts
 * the stored terminal and staff config back afterwards.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.LocalStore
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.data.TerminalClients
import com.zennero.app.data.TerminalDevice
import com.zennero.app.data.TerminalSettingsStore
import stubs.DevicePunch
import stubs.ZkTecoStub
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Attendance terminals: punches into the day's attendance, staff onto the terminal, an unreachable one. */
class AttendanceTest {
    /**
     * Polls every 50 ms and fails through check after 15 seconds.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /**
     * Only the hr_terminals and staffMembers config keys are saved. In finally, hr_terminals is
     * first reset to an empty list and then overwritten by any saved values.
     */
    private fun withTerminal(block: (ZkTecoStub, TerminalDevice) -> Unit) {
        val zk = ZkTecoStub(port = 0)
        val saved = LocalStore.loadConfig().filterKeys { it == "hr_terminals" || it == "staffMembers" }
        // The id is unique per run and the port is the stub's.
        val door = TerminalDevice("zk${System.nanoTime()}", "Door", "127.0.0.1", zk.port, "", "0", "", TerminalClients.ZKTECO)
        try {
            TerminalSettingsStore.save(listOf(door))
            block(zk, door)
        } finally {
            zk.stop()
            LocalStore.updateConfig(mapOf("hr_terminals" to "[]") + saved)
        }
    }

    @Test
    fun `a punch on the terminal shows in the day's attendance and a staff member goes onto it`() = withTerminal { zk, door ->
        zk.punches += DevicePunch("42", System.currentTimeMillis() - 60_000)
        // The punch is timed a minute back.
        val vm = PosViewModel()
        vm.readPunches()
        waitFor("the punch") { vm.uiState.value.attendance.isNotEmpty() }
        val punch = vm.uiState.value.attendance.single()
        // The stub's punch reads as a fingerprint check-in for employee 42.
        assertEquals(listOf("42", "checkIn", "fingerprint"), listOf(punch.employeeNo, punch.status, punch.mode))
        // The first part of the status records that the terminal was reached.
        assertEquals(true, TerminalSettingsStore.status(door.id)?.first)

        // The PIN varies per run so the single lookup by PIN matches only the new member.
        val pin = (100000 + System.nanoTime() % 900000).toString()
        // saveStaff returns null when the save succeeds.
        assertNull(vm.saveStaff(StaffMember("", "Salim", "", StaffRole.WAITER, pin)))
        val salim = vm.uiState.value.staffMembers.single { it.pin == pin }
        // Puts Salim onto the terminal as user number 42.
        vm.pushStaffToTerminals(salim.id, "42")
        waitFor("the user on the terminal") { zk.users[42] == "Salim" }
        // The terminal number is stored on the member as well.
        assertEquals("42", vm.uiState.value.staffMembers.single { it.id == salim.id }.terminalNo)
    }

    @Test
    fun `a terminal that does not answer is reported as unreachable`() = withTerminal { zk, door ->
        zk.stop()
        val vm = PosViewModel()
        // The terminal is passed in explicitly here.
        vm.readPunches(listOf(door))
        // Waits until a status has been recorded for the unreachable terminal.
        waitFor("the status") { TerminalSettingsStore.status(door.id) != null }
        assertEquals(
            false to "Could not reach the terminal (check its IP address and port, usually 4370).",
            TerminalSettingsStore.status(door.id)!!.let { it.first to it.second },
        )
    }
}
