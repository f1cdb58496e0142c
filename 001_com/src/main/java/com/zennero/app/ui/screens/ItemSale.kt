package com.zennero.app.ui.screens

/**
 * Private to this file and separate from com.zennero.app.data.ItemSale; it uses qty, not quantity.
 */
private data class ItemSale(val name: String, val qty: Int, val revenue: Double)
