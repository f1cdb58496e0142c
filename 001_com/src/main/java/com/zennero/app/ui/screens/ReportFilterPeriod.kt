/*
 * Report periods DAY, MONTH, YEAR and CUSTOM, each with a display label.
 */
package com.zennero.app.ui.screens

enum class ReportFilterPeriod(val label: String) { DAY("Day"), MONTH("Month"), YEAR("Year"), CUSTOM("Custom Range") }
