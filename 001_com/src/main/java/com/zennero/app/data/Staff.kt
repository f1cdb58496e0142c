package com.zennero.app.data

import com.zennero.app.model.NavTab

// Tabs that can be assigned to staff, with their display labels.
val assignableTabs: List<Pair<NavTab, String>> = listOf(
    NavTab.ORDERS to "Orders & KOT list",
    NavTab.REPORTS to "Reports",
    NavTab.INVENTORY to "Inventory (menu items)",
    NavTab.OFFERS to "Offers",
    NavTab.SETTINGS to "Settings",
)

// Display name derived from the email's local part (before @, split on . _ -),
// each word capitalised; falls back to "Store Admin" when nothing is left.
fun ownerDisplayName(email: String): String {
    val local = email.trim().substringBefore('@').replace(Regex("[._-]+"), " ").trim()
    // Blank pieces from extra whitespace are dropped, so "" or "@shop.com" yields "Store Admin".
    return local.split(' ').filter { it.isNotBlank() }
        .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
        .ifBlank { "Store Admin" }
}
