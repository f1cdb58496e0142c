package com.zennero.app.data

// ═══════════════════════════════════════════════════════════════════
// CASH DRAWER MODE — a cash handover record for one staff member at one
// branch. `branchName` is stored next to `branchId`. `note` is an optional
// comment, empty by default. `drawerLeft` defaults to `-1` when no value is given.
// ═══════════════════════════════════════════════════════════════════
data class CashHandover(val id: String, val staff: String, val branchId: String, val branchName: String, val amount: Double, val at: Long, val by: String, val note: String = "", val drawerLeft: Double = -1.0)
