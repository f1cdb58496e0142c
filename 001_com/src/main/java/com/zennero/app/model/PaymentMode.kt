/*
 * Payment methods, each carrying a human-readable label for display.
 */
package com.zennero.app.model

enum class PaymentMode(val label: String) {
    CASH("Cash"),
    CARD("Credit/Debit Card"),
    UPI("NFC / Contactless"),
    ONLINE("Online"),
    DUE("Due (Credit)"),
    MIXED("Cash + Card")
}
