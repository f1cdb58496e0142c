package com.zennero.app.data

/**
 * One owner transfer account.
 * type = "mobile" marks a mobile wallet.
 */
data class PaymentMethod(
    val id: String,
    val type: String,
    val name: String,
    val holder: String,    // account holder name
    val number: String,
    val iban: String,
    val branch: String,
    val wallet: String,
    val note: String,
    val order: Int,
) {
    /**
     * Only an exact, case-sensitive "mobile" counts as a wallet; "Mobile" or any other type does
     * not.
     */
    val isMobile get() = type == "mobile"
}
