/*
 * Report sections, each with a display label, declared from OVERVIEW to HISTORY.
 */
package com.zennero.app.ui.screens

enum class ReportSection(val label: String) {
    OVERVIEW("Overview"),
    BRANCHES("Branches"),
    STAFF("Staff"),
    CANCELLED("Cancelled"),
    HISTORY("Orders history")
}
