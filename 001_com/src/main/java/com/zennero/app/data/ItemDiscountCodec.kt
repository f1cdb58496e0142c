package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Кодек списка скидок на карточки ↔ JSON.
 *
 * Поведение:
 *  - decode("") = decode(null) = пустой список.
 *  - Запись с пустым [ItemDiscount.id] отбрасывается, остальные читаются.
 *  - Ошибка разбора JSON даёт пустой список.
 */
object ItemDiscountCodec {

    /** Кодирует список скидок в JSON-массив. */
    fun encode(list: List<ItemDiscount>): String {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("itemId", it.itemId)
                    .put("name", it.itemName)
                    .put("pct", it.percent)
                    .put("end", it.endsAt)
                    .put("at", it.createdAt)
            )
        }
        return arr.toString()
    }

    /** Разбирает JSON-массив скидок. */
    fun decode(text: String?): List<ItemDiscount> {
        if (text.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(text)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Returning null from the mapNotNull lambda drops only this record, so one entry
                // without an id does not discard the rest.
                val id = o.optString("id").ifBlank { return@mapNotNull null }
                // A missing pct decodes to 0.0, which activeAt treats as inactive; a missing "at"
                // becomes 0, not the current time.
                ItemDiscount(
                    id = id,
                    itemId = o.optString("itemId"),
                    itemName = o.optString("name"),
                    percent = o.optDouble("pct", 0.0),
                    endsAt = o.optLong("end", 0L),
                    createdAt = o.optLong("at", 0L)
                )
            }
        } catch (e: Exception) {
            // Malformed JSON, or text that is not an array, discards the whole list rather than
            // part of it.
            emptyList()
        }
    }
}
