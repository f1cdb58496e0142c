/*
 * Holds one online order with its customer, items and courier timestamps, and derives delivery
 * state, a map link and a plain address from those fields. The text method builds a printable
 * summary from these derived properties, so mapLink and address shape its Location and Address
 * lines.
 */
package com.zennero.app.data

import java.util.Locale

data class OnlineOrder(
    val id: String,
    val createdAt: Long,
    val kind: String,
    val type: String,          // "P" = pickup, anything else = delivery
    val name: String,
    val phone: String,
    val location: String,      // may hold a map link together with the address text
    val note: String,
    val items: List<OnlineOrderItem>,
    val total: Double,
    // Courier assignment
    val courierId: String = "",
    val courierName: String = "",
    val outAt: Long = 0L,      // when the order went out with a courier
    val deliveredAt: Long = 0L // when marked delivered
) {
    val isDelivered: Boolean get() = deliveredAt > 0

    /** Order is with a courier but not yet marked delivered. */
    val isWithCourier: Boolean get() = outAt > 0 && deliveredAt == 0L

    /** The first http(s) link pulled out of the location field. */
    val mapLink: String
        get() = Regex("https?://\\S+").find(location)?.value ?: ""

    /** Location field with the map link removed, trimmed. */
    val address: String
        get() = location.replace(mapLink, "").trim()

    /**
     * Any type other than "P", including an empty string, counts as delivery.
     */
    val isDelivery: Boolean get() = type != "P"

    fun text(currency: String): String {
        val sb = StringBuilder()
        sb.append(if (isDelivery) "DELIVERY ORDER" else "PICKUP ORDER").append("\n")
        if (name.isNotBlank()) sb.append("Customer: ").append(name).append("\n")
        if (phone.isNotBlank()) sb.append("Phone: ").append(phone).append("\n")
        if (mapLink.isNotBlank()) sb.append("Location: ").append(mapLink).append("\n")
        // address removes the mapLink text from location, so a street name followed by a link
        // prints the link under Location and the street under Address.
        if (address.isNotBlank()) sb.append("Address: ").append(address).append("\n")
        sb.append("Items:\n")
        items.forEach { sb.append("  ").append(it.quantity).append(" x ").append(it.name).append("\n") }
        // Total is always formatted with three decimals in the English locale, so 2.5 prints as
        // "2.500" whatever the device locale.
        sb.append("Total: ").append(currency).append(" ").append("%.3f".format(Locale.ENGLISH, total))
        if (note.isNotBlank()) sb.append("\nNote: ").append(note)
        return sb.toString()
    }
}
