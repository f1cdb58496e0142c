package com.zennero.app.ui.components

/**
 * Today's figures for the dashboard hero; sales is a Double total, orders and openOrders are counts.
 */
internal data class TodayStats(val sales: Double, val orders: Int, val openOrders: Int)
