/*
 * Holds one customer's contact details together with that customer's orders.
 */
package com.zennero.app.ui.components

import com.zennero.app.data.OnlineOrder

internal data class OnlineCustomerRow(
    val name: String,
    val phone: String,
    val address: String,
    val orders: List<OnlineOrder>
)
