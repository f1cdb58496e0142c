package com.zennero.app.data

import java.util.Locale

/**
 * One online order with its customer details, items and total.
 */
data class OnlineOrder(
    val id: String,
    val createdAt: Long,
    val kind: String,
    /** Order type: "P" is pickup, anything else is delivery. */
    val type: String,
    val name: String,
    val phone: String,
    val location: String,
    val note: String,
    val items: List<OnlineOrderItem>,
    val total: Double,
) {
    /** The first http(s) link in the location field, or empty if there is none. */
    val mapLink: String get() = Regex("""https?://\S+""").find(location)?.value ?: ""

    /** The location minus any map link — the printable address line. */
    val address: String get() = location.replace(mapLink, "").trim()

    val isDelivery: Boolean get() = type != "P"

    /**
     * The full order as one readable text block.
     */
    fun text(currency: String): String = buildString {
        appendLine(if (isDelivery) "DELIVERY ORDER" else "PICKUP ORDER")
        if (name.isNotBlank()) appendLine("Customer: $name")
        if (phone.isNotBlank()) appendLine("Phone: $phone")
        if (mapLink.isNotBlank()) appendLine("Location: $mapLink")
        // The link is stripped first, so a location holding only a link prints a Location line and
        // no Address line.
        if (address.isNotBlank()) appendLine("Address: $address")
        appendLine("Items:")
        items.forEach { appendLine("  ${it.quantity} x ${it.name}") }
        // Locale.ENGLISH keeps a dot separator and Latin digits on any device locale; 2.5 prints
        // as "2.500". No trailing newline is added.
        append("Total: $currency ${"%.3f".format(Locale.ENGLISH, total)}")
        // The note goes after the total with its own leading newline, so the block never ends in a
        // newline.
        if (note.isNotBlank()) append("\nNote: $note")
    }
}
