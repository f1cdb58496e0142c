/*
 * Converts a branch list to and from a JSON array string, one object per branch with all ten
 * fields stored under their property names.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

object BranchCodec {
    fun encode(list: List<Branch>): String {
        val arr = JSONArray()
        list.forEach { b ->
            arr.put(JSONObject().put("id", b.id).put("name", b.name)
                .put("loginId", b.loginId).put("password", b.password).put("pin", b.pin)
                .put("nameAr", b.nameAr).put("logoHex", b.logoHex).put("phone", b.phone)
                .put("address", b.address).put("invoiceDesignId", b.invoiceDesignId))
        }
        return arr.toString()
    }
    /**
     * Null, blank or malformed input yields an empty list rather than an exception.
     */
    fun decode(raw: String?): List<Branch> = try {
        if (raw.isNullOrBlank()) emptyList() else {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Only id is required. A missing id throws and, through the catch, discards the
                // whole list, while other missing fields become empty strings.
                Branch(o.getString("id"), o.optString("name"), o.optString("loginId"),
                    o.optString("password"), o.optString("pin"),
                    o.optString("nameAr"), o.optString("logoHex"),
                    o.optString("phone"), o.optString("address"),
                    o.optString("invoiceDesignId"))
            }
        }
    } catch (e: Exception) { emptyList() }
}
