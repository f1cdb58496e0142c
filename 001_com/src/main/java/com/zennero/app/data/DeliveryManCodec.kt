/*
 * Converts delivery men and delivery jobs to and from JSON array text with org.json, writing one
 * object per entry with a key for each property. Decoding is lenient: null, blank or unparsable
 * input gives an empty list, and entries that are not objects or have a blank id are dropped.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

object DeliveryManCodec {
    fun encode(men: List<DeliveryMan>): String = JSONArray().apply {
        men.forEach { put(JSONObject().put("id", it.id).put("name", it.name).put("phone", it.phone).put("fee", it.fee).put("branchId", it.branchId)) }
    }.toString()

    fun decode(text: String?): List<DeliveryMan> {
        if (text.isNullOrBlank()) return emptyList()
        // Any parse failure discards the whole list rather than returning the entries read so far.
        return try {
            val arr = JSONArray(text)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Missing name or phone read as empty strings through optString, and a missing fee
                // reads as 0.0.
                val id = o.optString("id"); if (id.isBlank()) null
                else DeliveryMan(id, o.optString("name"), o.optString("phone"), o.optDouble("fee", 0.0), o.optString("branchId"))
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Writes every DeliveryJob property, so decodeJobs can rebuild each job from these keys.
     */
    fun encodeJobs(jobs: List<DeliveryJob>): String = JSONArray().apply {
        jobs.forEach { put(JSONObject()
            .put("id", it.id).put("manId", it.manId).put("customerName", it.customerName)
            .put("customerPhone", it.customerPhone).put("location", it.location)
            .put("amount", it.amount).put("createdAt", it.createdAt)
            .put("delivered", it.delivered).put("deliveredAt", it.deliveredAt).put("paid", it.paid)
            .put("orderRef", it.orderRef).put("note", it.note)) }
    }.toString()

    fun decodeJobs(text: String?): List<DeliveryJob> {
        if (text.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(text)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Missing fields fall back to empty strings, zero or false, and a missing
                // createdAt reads as 0L.
                val id = o.optString("id"); if (id.isBlank()) null else DeliveryJob(
                    id, o.optString("manId"), o.optString("customerName"), o.optString("customerPhone"),
                    o.optString("location"), o.optDouble("amount", 0.0), o.optLong("createdAt", 0L),
                    o.optBoolean("delivered", false), o.optLong("deliveredAt", 0L), o.optBoolean("paid", false),
                    o.optString("orderRef"), o.optString("note")
                )
            }
        } catch (e: Exception) { emptyList() }
    }
}
