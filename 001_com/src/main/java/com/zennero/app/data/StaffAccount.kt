package com.zennero.app.data

/** Per-staff order and payment totals for one branch. */
data class StaffAccount(
    val staff: String,
    val branchId: String,
    val branchName: String,
    val ordersTaken: Int,
    val ordersValue: Double,
    val paymentsCount: Int,
    val received: Double,
    val cash: Double,
    val card: Double,
    val online: Double,
    val handedInPeriod: Double,
    val cashToHandOver: Double,
    val lastHandover: CashHandover?,
    val isStaff: Boolean = true
)
