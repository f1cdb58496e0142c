/*
 * Turns JSON maps keyed by id into sorted lists of plan packages and payment methods, picks the
 * newest payment request, and builds the JSON for a new request. The package and method parsers
 * skip entries that are not objects, are marked inactive, or have a blank name, and they fill
 * missing fields with defaults such as OMR currency. The PlanPackage and PaymentMethod values
 * these parsers return are what requestJson copies into a pending request.
 */
package com.zennero.app.data

import org.json.JSONObject
import java.util.Locale

/** Catalog + payment-method + request helpers. */
object Plans {

    /**
     * Null input yields an empty list, and the result is sorted by the order field; sortedBy is
     * stable, so packages with equal order keep the order their keys were read.
     */
    fun parsePackages(json: JSONObject?): List<PlanPackage> {
        if (json == null) return emptyList()
        return json.keys().asSequence().mapNotNull { id ->
            val p = json.optJSONObject(id) ?: return@mapNotNull null
            // A missing "active" flag counts as active, so only an explicit false hides the entry.
            if (!p.optBoolean("active", true)) return@mapNotNull null
            // The ifBlank lambda returns from mapNotNull, so a blank or missing name drops the
            // package instead of producing an empty label.
            val name = p.optString("name").ifBlank { return@mapNotNull null }
            // A missing or NaN price becomes 0.0, and a length below 1 becomes 1, so 0 or -3 gives
            // 1. Any unit other than "days" becomes "months", and features splits one
            // newline-separated string into trimmed, non-empty lines.
            PlanPackage(
                id = id,
                name = name,
                price = p.optDouble("price", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                currency = p.optString("currency").ifBlank { "OMR" },
                length = p.optInt("length", 1).coerceAtLeast(1),
                unit = if (p.optString("unit") == "days") "days" else "months",
                maxBranches = p.optInt("maxBranches", 0),
                maxDevices = p.optInt("maxDevices", 0),
                features = p.optString("features")
                    .split("\n").map { it.trim() }.filter { it.isNotEmpty() },
                popular = p.optBoolean("popular", false),
                order = p.optInt("order", 0),
            )
        }.sortedBy { it.order }.toList()
    }

    fun parseMethods(json: JSONObject?): List<PaymentMethod> {
        if (json == null) return emptyList()
        return json.keys().asSequence().mapNotNull { id ->
            val m = json.optJSONObject(id) ?: return@mapNotNull null
            if (!m.optBoolean("active", true)) return@mapNotNull null
            // Any type other than "mobile" becomes "bank", and a blank name drops the method.
            PaymentMethod(
                id = id,
                type = if (m.optString("type") == "mobile") "mobile" else "bank",
                name = m.optString("name").ifBlank { return@mapNotNull null },
                holder = m.optString("holder"),
                number = m.optString("number"),
                iban = m.optString("iban"),
                branch = m.optString("branch"),
                wallet = m.optString("wallet"),
                note = m.optString("note"),
                order = m.optInt("order", 0),
            )
        }.sortedBy { it.order }.toList()
    }

    /** Most recent request, by createdAt. */
    fun latestRequest(json: JSONObject?): PayRequest? {
        if (json == null) return null
        // Each price is formatted to three decimals in the US locale, so 12.5 with no currency
        // gives "12.500 OMR". A missing createdAt counts as 0, and if several requests share the
        // newest time, maxByOrNull keeps the first one it meets. Null or empty input returns null.
        return json.keys().asSequence().mapNotNull { id ->
            val r = json.optJSONObject(id) ?: return@mapNotNull null
            PayRequest(
                id = id,
                packageName = r.optString("packageName"),
                amountText = "%.3f %s".format(
                    Locale.US,
                    r.optDouble("price", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                    r.optString("currency").ifBlank { "OMR" },
                ),
                methodName = r.optString("methodName"),
                reference = r.optString("reference"),
                status = r.optString("status").ifBlank { "pending" },
                createdAt = r.optLong("createdAt", 0L),
            )
        }.maxByOrNull { it.createdAt }
    }

    /** Builds the JSON for a pending payment request. */
    fun requestJson(
        p: PlanPackage,
        m: PaymentMethod?,
        reference: String,
        note: String,
        shop: String,
        email: String,
    ): JSONObject =
        JSONObject()
            .put("packageId", p.id)
            .put("packageName", p.name)
            .put("price", p.price)
            .put("currency", p.currency)
            .put("length", p.length)
            .put("unit", p.unit)
            .put("methodId", m?.id ?: "")
            .put("methodName", m?.name ?: "")
            .put("reference", reference.trim().take(80))
            .put("note", note.trim().take(300))
            .put("restaurantName", shop.take(80))
            .put("storeEmail", email.trim().lowercase(Locale.ROOT))
            .put("status", "pending")
}
