/*
 * Turns the per-branch override maps into a JSON string and reads them back, nesting branch id,
 * then item id, then the set fields under short keys. Encoding drops empty overrides and any
 * branch left with none. Decoding returns an empty map for null, blank or unreadable input. The
 * key names written in encode must match those read in decode.
 */
package com.zennero.app.data

import org.json.JSONObject

object ItemOverrideCodec {

    fun encode(all: Map<String, Map<String, ItemOverride>>): String {
        val root = JSONObject()
        for ((branch, items) in all) {
            val branchObj = JSONObject()
            for ((itemId, o) in items) {
                // Unchanged items produce empty overrides, and skipping them keeps the string
                // limited to items that actually changed.
                if (o.isEmpty) continue
                branchObj.put(itemId, JSONObject().apply {
                    o.name?.let { put("name", it) }
                    o.nameAr?.let { put("nameAr", it) }
                    o.price?.let { put("price", it) }
                    o.priceSmall?.let { put("priceSmall", it) }
                    o.priceMedium?.let { put("priceMedium", it) }
                    o.priceLarge?.let { put("priceLarge", it) }
                    o.categoryId?.let { put("cat", it) }
                    o.isVeg?.let { put("veg", it) }
                    o.isChefSpecial?.let { put("chef", it) }
                    o.description?.let { put("desc", it) }
                    o.subCategory?.let { put("sub", it) }
                })
            }
            // A branch whose every override was empty is left out entirely rather than stored as
            // an empty object.
            if (branchObj.length() > 0) root.put(branch, branchObj)
        }
        return root.toString()
    }

    fun decode(raw: String?): Map<String, Map<String, ItemOverride>> {
        if (raw.isNullOrBlank()) return emptyMap()
        return try {
            val root = JSONObject(raw)
            root.keys().asSequence().associateWith { branch ->
                val b = root.getJSONObject(branch)
                b.keys().asSequence().associateWith { itemId ->
                    val o = b.getJSONObject(itemId)
                    ItemOverride(
                        name = if (o.has("name")) o.getString("name") else null,
                        nameAr = if (o.has("nameAr")) o.getString("nameAr") else null,
                        price = o.doubleOrNull("price"),
                        priceSmall = o.doubleOrNull("priceSmall"),
                        priceMedium = o.doubleOrNull("priceMedium"),
                        priceLarge = o.doubleOrNull("priceLarge"),
                        categoryId = if (o.has("cat")) o.getString("cat") else null,
                        isVeg = if (o.has("veg")) o.getBoolean("veg") else null,
                        isChefSpecial = if (o.has("chef")) o.getBoolean("chef") else null,
                        description = if (o.has("desc")) o.getString("desc") else null,
                        subCategory = if (o.has("sub")) o.getString("sub") else null
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure, such as a branch or item value that is not an object or a field of the
            // wrong type, discards every branch, not only the faulty entry.
            emptyMap()
        }
    }

    /**
     * An absent key gives null and leaves the field unset, matching the has() checks used for the
     * other fields.
     */
    private fun JSONObject.doubleOrNull(k: String) = if (has(k)) getDouble(k) else null
}
