/*
 * Turns the user-made designs into a JSON array string and back. encode writes one object per
 * non-built-in design with a fixed set of keys. decode reads those keys back, skips unusable
 * entries, fills gaps from InvoiceDesigns.CLASSIC and clamps sizes into set ranges. The preset
 * flags such as boldItems are not written, so a decoded design has their data-class defaults.
 */
package com.zennero.app.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Encodes/decodes the user's *custom* designs as a JSON array.
 * Built-in designs are never serialised.
 */
object InvoiceDesignCodec {

    fun encode(list: List<InvoiceDesign>): String {
        val arr = JSONArray()
        // Built-in designs are dropped here, so a list holding only built-ins encodes to an empty
        // array.
        list.filter { !it.builtIn }.forEach { d ->
            arr.put(
                JSONObject()
                    .put("id", d.id).put("name", d.name)
                    .put("textScale", d.textScale.toDouble())
                    .put("nameSize", d.nameSize.toDouble())
                    .put("showLogo", d.showLogo)
                    .put("showArabicName", d.showArabicName)
                    .put("showBranch", d.showBranch)
                    .put("showPhone", d.showPhone)
                    .put("showTaxId", d.showTaxId)
                    .put("rule", d.rule)
                    .put("metaStyle", d.metaStyle)
                    .put("itemStyle", d.itemStyle)
                    .put("showItemArabic", d.showItemArabic)
                    .put("totalStyle", d.totalStyle)
                    .put("totalSize", d.totalSize.toDouble())
                    .put("showFooter", d.showFooter)
                    .put("footerSize", d.footerSize.toDouble())
                    .put("watermark", d.watermark),
            )
        }
        return arr.toString()
    }

    /**
     * Null or blank input gives an empty list. Any exception, such as from malformed JSON, also
     * gives an empty list rather than a partial one.
     */
    fun decode(raw: String?): List<InvoiceDesign> = try {
        if (raw.isNullOrBlank()) emptyList() else {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id")
                // Entries that are not objects, or that have a missing or blank id, are skipped.
                if (id.isBlank()) return@mapNotNull null
                // Missing numeric and style keys fall back to the Classic preset.
                val d = InvoiceDesigns.CLASSIC
                // Sizes are clamped after parsing: a stored textScale of 2.0 becomes 1.4, and a
                // nameSize of 12 becomes 30. Visibility flags default to true rather than to
                // Classic's values. Style keys are copied as stored.
                InvoiceDesign(
                    id = id,
                    name = o.optString("name").ifBlank { "My design" },
                    builtIn = false,
                    textScale = o.optDouble("textScale", d.textScale.toDouble()).toFloat().coerceIn(0.7f, 1.4f),
                    nameSize = o.optDouble("nameSize", d.nameSize.toDouble()).toFloat().coerceIn(30f, 90f),
                    showLogo = o.optBoolean("showLogo", true),
                    showArabicName = o.optBoolean("showArabicName", true),
                    showBranch = o.optBoolean("showBranch", true),
                    showPhone = o.optBoolean("showPhone", true),
                    showTaxId = o.optBoolean("showTaxId", true),
                    rule = o.optString("rule", d.rule),
                    metaStyle = o.optString("metaStyle", d.metaStyle),
                    itemStyle = o.optString("itemStyle", d.itemStyle),
                    showItemArabic = o.optBoolean("showItemArabic", true),
                    totalStyle = o.optString("totalStyle", d.totalStyle),
                    totalSize = o.optDouble("totalSize", d.totalSize.toDouble()).toFloat().coerceIn(30f, 80f),
                    showFooter = o.optBoolean("showFooter", true),
                    footerSize = o.optDouble("footerSize", d.footerSize.toDouble()).toFloat().coerceIn(16f, 44f),
                    watermark = o.optBoolean("watermark", true),
                )
            }
        }
    } catch (_: Exception) {
        emptyList()
    }
}
