/*
 * Labelled sections for a reports screen, each carrying display text.
 */
package com.zennero.app.ui.screens

enum class ReportSection(val label: String) { OVERVIEW("Overview"), BRANCHES("Branches"), STAFF("Staff"), CANCELLED("Cancelled"), ONLINE("Online Orders"), HISTORY("Orders history") }
