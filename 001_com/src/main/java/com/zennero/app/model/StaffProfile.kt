/*
 * Holds a staff member's name, role, branch and shift as plain strings, each with a default.
 */
package com.zennero.app.model

data class StaffProfile(
    val name: String = "Staff Member",
    val role: String = "Cashier / Counter",
    val branch: String = "Main Branch",
    val shift: String = "Morning Shift"
)
