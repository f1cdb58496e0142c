/*
 * Turns staff member lists into a JSON array string and back. encode writes one object per member,
 * adding perms, tabs and kitchenCats only when present, and decode rebuilds members from that
 * text. Sets are sorted before writing, so equal sets always give the same text.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

// Staff serialization
object StaffCodec {
    fun encode(list: List<StaffMember>): String = JSONArray().apply {
        list.forEach { s ->
            val obj = JSONObject()
                .put("id", s.id).put("name", s.name).put("phone", s.phone)
                .put("role", s.role.name).put("pin", s.pin)
                .put("branchId", s.branchId).put("terminalNo", s.terminalNo)
            // perms and tabs are written only when non-null, so decode keeps null apart from an
            // empty set.
            s.perms?.let { obj.put("perms", JSONArray(it.sorted())) }
            s.tabs?.let { obj.put("tabs", JSONArray(it.sorted())) }
            // An empty kitchenCats set is dropped here, so it decodes as null.
            s.kitchenCats?.takeIf { it.isNotEmpty() }?.let {
                obj.put("kitchenCats", JSONArray(it.sorted()))
            }
            put(obj)
        }
    }.toString()

    /**
     * A null or blank input gives an empty list, and any parse error, such as one entry without
     * "id", also gives an empty list instead of skipping just that entry.
     */
    fun decode(raw: String?): List<StaffMember> = try {
        if (raw.isNullOrBlank()) emptyList() else {
            val arr = JSONArray(raw)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // A role name that is missing or matches no StaffRole falls back to WAITER.
                StaffMember(o.getString("id"), o.optString("name"), o.optString("phone"),
                    StaffRole.values().firstOrNull { r -> r.name == o.optString("role") } ?: StaffRole.WAITER,
                    o.optString("pin"), o.optString("branchId"), o.optString("terminalNo"),
                    perms = o.optJSONArray("perms")?.let { a -> (0 until a.length()).map { i -> a.optString(i) }.toSet() },
                    tabs = o.optJSONArray("tabs")?.let { a -> (0 until a.length()).map { i -> a.optString(i) }.toSet() },
                    kitchenCats = o.optJSONArray("kitchenCats")?.let { a ->
                        (0 until a.length()).map { i -> a.optString(i) }.toSet()
                    })
            }
        }
    } catch (e: Exception) { emptyList() }
}
