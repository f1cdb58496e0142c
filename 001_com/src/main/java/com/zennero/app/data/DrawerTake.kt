package com.zennero.app.data

/** Cash taken out of a branch's drawer at [at] (ms); [StaffAccounts] settles it against the staff's cash. */
data class DrawerTake(
    val branchId: String,
    val at: Long,
    val amount: Double,
)
