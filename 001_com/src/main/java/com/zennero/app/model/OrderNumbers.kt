package com.zennero.app.model

import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers the visible order number for an order id. Unknown ids simply
 * return an empty string.
 */
object OrderNumbers {
    /**
     * Thread-safe map, because numbers may be remembered and read from different threads.
     */
    private val numbers = ConcurrentHashMap<String, String>()

    fun stored(orderId: String): String = numbers[orderId].orEmpty()

    /** Cache a number for an order id. By default (`overwrite = true`) it replaces
     *  any stored number; with `overwrite = false` an existing entry is kept. */
    fun remember(orderId: String, no: String, overwrite: Boolean = true) {
        // Blank ids or numbers are never stored, so stored() only returns "" for unknown ids.
        if (orderId.isBlank() || no.isBlank()) return
        if (overwrite) numbers[orderId] = no else numbers.putIfAbsent(orderId, no)
    }
}
