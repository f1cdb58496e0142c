/*
 * Holds a customer's ledger entries and derives totals from them; entries whose kind is neither
 * "due" nor "paid" count toward neither total.
 */
package com.zennero.app.data

data class Customer(
    val id: String,
    val name: String,
    val phone: String,
    val entries: List<CustomerEntry> = emptyList(),
) {
    val totalDue: Double get() = entries.filter { it.kind == "due" }.sumOf { it.amount }
    val totalPaid: Double get() = entries.filter { it.kind == "paid" }.sumOf { it.amount }
    /**
     * Rounded to three decimals, e.g. due 12.5, paid 4.1234 → 8376.6 → 8377 → 8.377.
     */
    val balance: Double get() = Math.round((totalDue - totalPaid) * 1000.0) / 1000.0

}
