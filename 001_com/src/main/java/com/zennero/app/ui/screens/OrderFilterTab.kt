/*
 * Order list filter tabs, each carrying the label it displays.
 */
package com.zennero.app.ui.screens

enum class OrderFilterTab(val label: String) {
    ALL("All Orders"),
    PENDING("Pending / Active KOT"),
    PAID("Paid & Completed")
}
