/*
 * Two Long bounds of a range, with the upper one named as exclusive.
 */
package com.zennero.app.ui.screens

data class OrderDateRange(val from: Long, val toExclusive: Long)
