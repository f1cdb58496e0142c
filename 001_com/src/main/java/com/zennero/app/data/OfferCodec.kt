/*
 * Converts offer lists to and from a JSON array string, one object per offer under fixed keys;
 * decode reads the same keys that encode writes.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON codec for the offers list. Entries without an id, or that are not
 * JSON objects, are skipped; unparseable text yields an empty list.
 */
object OfferCodec {

    /**
     * Keeps list order, so decode returns offers in the same order; an empty list encodes as "[]".
     */
    fun encode(offers: List<Offer>): String {
        val arr = JSONArray()
        offers.forEach { o ->
            arr.put(
                JSONObject()
                    .put("id", o.id)
                    .put("title", o.title)
                    .put("titleAr", o.titleAr)
                    .put("items", o.items)
                    .put("oldPrice", o.oldPrice)
                    .put("price", o.price)
                    .put("validUntil", o.validUntil)
                    .put("badge", o.badge)
                    .put("palette", o.palette)
                    .put("photoPath", o.photoPath)
                    .put("message", o.message)
                    .put("createdAt", o.createdAt)
            )
        }
        return arr.toString()
    }

    fun decode(text: String?): List<Offer> {
        // Null or whitespace-only input returns an empty list without parsing.
        if (text.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(text)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // An absent id reads as an empty string, so the blank check below drops that
                // entry.
                val id = o.optString("id")
                if (id.isBlank()) return@mapNotNull null
                // Missing numbers default to zero: {"id":"a"} decodes with price 0.0, palette 0
                // and createdAt 0.
                Offer(
                    id = id,
                    title = o.optString("title"),
                    titleAr = o.optString("titleAr"),
                    items = o.optString("items"),
                    oldPrice = o.optDouble("oldPrice", 0.0),
                    price = o.optDouble("price", 0.0),
                    validUntil = o.optString("validUntil"),
                    badge = o.optString("badge"),
                    palette = o.optInt("palette", 0),
                    photoPath = o.optString("photoPath"),
                    message = o.optString("message"),
                    createdAt = o.optLong("createdAt", 0L),
                )
            }
        } catch (e: Exception) {
            // Any parse failure, such as text that is not a JSON array, discards every entry, not
            // just the bad one.
            emptyList()
        }
    }
}
