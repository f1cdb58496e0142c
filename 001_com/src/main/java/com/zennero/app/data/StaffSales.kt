package com.zennero.app.data

/** One row of the sales-by-staff report. */
data class StaffSales(
    val branchName: String,
    val staff: String,
    val orders: Int,
    val gross: Double,
)
