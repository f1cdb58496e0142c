/*
 * Converts a map of branch ids to BranchMenu values into one JSON object keyed by branch id, and
 * back again. encode writes each branch's items, categories, hidden ids, per-category name
 * overrides and subcategory lists under short keys, and decode reads those same keys back, filling
 * defaults for any that are absent. Subcategory lists are stored as one "|"-joined string and
 * split again on decode. The two methods must agree on every key name: a key renamed on one side
 * only is silently dropped by decode or read back as its default.
 */
package com.zennero.app.data

import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import org.json.JSONArray
import org.json.JSONObject

/** Serializes the branch→menu map to a single JSON string and back.
 *  Branches with an empty menu or a blank id are skipped on encode;
 *  malformed input decodes to an empty map. */
object BranchMenuCodec {

    fun encode(all: Map<String, BranchMenu>): String {
        val root = JSONObject()
        for ((branchId, m) in all) {
            if (m.isEmpty || branchId.isBlank()) continue
            val o = JSONObject()
            o.put("items", JSONArray().apply {
                // Keys are abbreviated ("cat", "ps", "low") and must match the names read in
                // decode.
                m.items.forEach { i ->
                    put(JSONObject()
                        .put("id", i.id).put("name", i.name).put("cat", i.categoryId)
                        .put("price", i.price).put("veg", i.isVeg).put("chef", i.isChefSpecial)
                        .put("desc", i.description).put("img", i.imageCategory).put("nameAr", i.nameAr)
                        .put("ps", i.priceSmall).put("pm", i.priceMedium).put("pl", i.priceLarge)
                        .put("track", i.trackStock).put("stock", i.stock).put("low", i.lowStockAt)
                        .put("sub", i.subCategory))
                }
            })
            // The category's branch is not written because decode takes it from the enclosing
            // branch key.
            o.put("cats", JSONArray().apply {
                // A subcategory name that itself contains "|" comes back from decode as two
                // separate names.
                m.categories.forEach { c ->
                    put(JSONObject().put("id", c.id).put("name", c.name).put("icon", c.iconName)
                        .put("color", c.colorHex).put("nameAr", c.nameAr)
                        .put("subs", c.subCategories.joinToString("|")))
                }
            })
            o.put("hiddenItems", JSONArray(m.hiddenItems.toList()))
            o.put("hiddenCats", JSONArray(m.hiddenCats.toList()))
            o.put("catNames", JSONObject().apply {
                // Each Pair is stored as an object, with first under "name" and second under
                // "nameAr".
                m.catNames.forEach { (id, n) -> put(id, JSONObject().put("name", n.first).put("nameAr", n.second)) }
            })
            o.put("catSubs", JSONObject().apply {
                m.catSubs.forEach { (id, subs) -> put(id, subs.joinToString("|")) }
            })
            root.put(branchId, o)
        }
        // If every branch was skipped, the result is "{}", which decode turns back into an empty
        // map.
        return root.toString()
    }

    fun decode(raw: String?): Map<String, BranchMenu> {
        // Null and blank input return before the try block, so they never reach the JSON parser.
        if (raw.isNullOrBlank()) return emptyMap()
        // Any exception inside this block, such as one item without "id", discards every branch
        // and not just the faulty one.
        return try {
            val root = JSONObject(raw)
            buildMap {
                for (branchId in root.keys()) {
                    // A branch value that is not a JSON object throws here, which also empties the
                    // whole result.
                    val o = root.getJSONObject(branchId)
                    val ia = o.optJSONArray("items")
                    val items = if (ia != null) (0 until ia.length()).map { idx ->
                        val x = ia.getJSONObject(idx)
                        // Absent fields fall back to their defaults: prices 0.0, stock 0,
                        // lowStockAt 5 and imageCategory "default"; only "id" is required.
                        MenuItem(id = x.getString("id"), name = x.optString("name"),
                            categoryId = x.optString("cat"), price = x.optDouble("price", 0.0),
                            isVeg = x.optBoolean("veg"), isChefSpecial = x.optBoolean("chef"),
                            description = x.optString("desc"), imageCategory = x.optString("img", "default"),
                            nameAr = x.optString("nameAr"),
                            priceSmall = x.optDouble("ps", 0.0), priceMedium = x.optDouble("pm", 0.0),
                            priceLarge = x.optDouble("pl", 0.0), trackStock = x.optBoolean("track"),
                            stock = x.optInt("stock"), lowStockAt = x.optInt("low", 5),
                            subCategory = x.optString("sub"))
                    } else emptyList()
                    val ca = o.optJSONArray("cats")
                    val cats = if (ca != null) (0 until ca.length()).map { idx ->
                        val x = ca.getJSONObject(idx)
                        // The "subs" string is split, trimmed and stripped of blanks, so "Hot|
                        // Cold||" becomes ["Hot", "Cold"].
                        Category(x.getString("id"), x.optString("name"),
                            x.optString("icon", "Fastfood"), x.optLong("color", 0xFF1424D0L),
                            x.optString("nameAr"), branchId,
                            x.optString("subs").split("|").map { it.trim() }.filter { it.isNotEmpty() })
                    } else emptyList()
                    // This helper reads a string array as a set, so duplicate ids collapse into
                    // one entry and a missing key yields an empty set.
                    fun strSet(k: String): Set<String> {
                        val a = o.optJSONArray(k) ?: return emptySet()
                        return (0 until a.length()).map { a.getString(it) }.toSet()
                    }
                    val catNames = o.optJSONObject("catNames")?.let { jo ->
                        jo.keys().asSequence().associateWith { id ->
                            val x = jo.getJSONObject(id); x.optString("name") to x.optString("nameAr")
                        }
                    } ?: emptyMap()
                    val catSubs = o.optJSONObject("catSubs")?.let { jo ->
                        jo.keys().asSequence().associateWith { id ->
                            jo.optString(id).split("|").map { it.trim() }.filter { it.isNotEmpty() }
                        }
                    } ?: emptyMap()
                    // The arguments are positional, so their order must match the BranchMenu
                    // constructor.
                    put(branchId, BranchMenu(items, cats, strSet("hiddenItems"), strSet("hiddenCats"), catNames, catSubs))
                }
            }
        } catch (_: Exception) { emptyMap() }
    }
}
