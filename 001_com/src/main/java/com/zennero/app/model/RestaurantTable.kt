/*
 * Holds one table's number, name, seat capacity, TableStatus, minutes occupied and optional active
 * order id; omitted fields take fixed defaults.
 */
package com.zennero.app.model

data class RestaurantTable(
    val id: String,
    val number: Int,
    val name: String,
    val capacity: Int,
    val status: TableStatus,
    val occupiedDurationMinutes: Int = 0,
    val activeOrderId: String? = null,
    val waiterName: String = "Server Alex",
    val branchId: String = ""
)
