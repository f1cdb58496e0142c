/*
 * A menu item placed in an order, with quantity and notes. Each new instance takes the next
 * process-wide uid unless one is passed in.
 */
package com.zennero.app.model

import java.util.concurrent.atomic.AtomicLong

data class OrderItem(
    val menuItem: MenuItem,
    val quantity: Int = 1,
    val notes: String = "",
    val uid: Long = nextUid()
) {
    val totalPrice: Double get() = menuItem.price * quantity

    companion object {
        private val counter = AtomicLong(1)
        fun nextUid(): Long = counter.getAndIncrement()
    }
}
