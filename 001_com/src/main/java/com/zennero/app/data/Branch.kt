package com.zennero.app.data

/** One branch, with its own POS login. */
data class Branch(
    val id: String, val name: String, val loginId: String, val password: String,
    val pin: String,
    val nameAr: String = "",      // Arabic name
    val logoHex: String = "",     // branch logo image (hex bytes)
    val phone: String = "",
    val address: String = "",
    val invoiceDesignId: String = ""  // branch-specific invoice design
)
