package com.zennero.app.data

/** Per-branch sales totals. */
data class BranchSales(
    val branchId: String,
    val branchName: String,
    val paidOrders: Int,
    val pendingOrders: Int,
    val gross: Double,
    val cash: Double,
    val card: Double,
    val online: Double,
)
