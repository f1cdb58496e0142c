/*
 * Immutable value for one cash movement; isCashIn stays false unless explicitly set.
 */
package com.zennero.app.model

data class CashWithdrawalRecord(
    val id: String,
    val amount: Double,
    val reason: String,
    val withdrawnBy: String,
    val timestamp: String,
    val isCashIn: Boolean = false
)
