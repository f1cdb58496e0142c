package com.zennero.app.ui.components

/**
 * Private to this file; sales is a Double total, orders and openOrders are counts.
 */
private class TodayStats(val sales: Double, val orders: Int, val openOrders: Int)
