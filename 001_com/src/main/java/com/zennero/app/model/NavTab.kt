/*
 * Lists the navigation tabs, each carrying a fixed display label string.
 */
package com.zennero.app.model

enum class NavTab(val label: String) {
    DASHBOARD("Dashboard"),
    ORDERS("Pending Orders"),
    REPORTS("Reports"),
    INVENTORY("Inventory"),
    OFFERS("Offers"),
    SETTINGS("Settings"),
}
