/*
 * Defines four staff access levels, each with a display label and description, and maps each level
 * to the navigation tabs it may open.
 */
package com.zennero.app.data

import com.zennero.app.model.NavTab

/** Access levels, from most to least access. */
enum class StaffRole(val label: String, val description: String) {
    MANAGER("Manager", "Full access: orders, reports, inventory and settings"),
    CASHIER("Cashier", "Orders and billing, plus sales reports"),
    WAITER("Waiter", "Takes orders and views the order list only"),
    KITCHEN("Kitchen", "Sees only the orders sent to the kitchen and taps Ready; the waiter is told at once");

    /** The nav tabs this role may open. */
    val tabs: List<NavTab>
        get() = when (this) {
            // Manager gets every NavTab entry, so any tab added to NavTab becomes visible to
            // managers too.
            MANAGER -> NavTab.entries
            CASHIER -> listOf(NavTab.DASHBOARD, NavTab.ORDERS, NavTab.REPORTS)
            WAITER -> listOf(NavTab.DASHBOARD, NavTab.ORDERS)
            // Kitchen staff can open only the dashboard.
            KITCHEN -> listOf(NavTab.DASHBOARD)
        }
}
