/*
 * Holds one subscription package and derives its display text. lengthText treats any unit except
 * "days" as months, so a length of 24 reads "2 years" and 18 reads "18 months".
 */
package com.zennero.app.data

import java.util.Locale

/**
 * One subscription package.
 */
data class PlanPackage(
    val id: String,
    val name: String,
    val price: Double,
    val currency: String,
    val length: Int,
    val unit: String,
    val maxBranches: Int,
    val maxDevices: Int,
    val features: List<String>,
    val popular: Boolean,
    val order: Int,
) {
    /**
     * Locale.US forces a dot decimal with three places, so a price of 5.0 shows as "5.000"
     * followed by the currency.
     */
    val priceText get() = "%.3f %s".format(Locale.US, price, currency)
    /** e.g. "1 year", "6 months", "30 days" */
    val lengthText: String
        get() = if (unit == "days") "$length day${if (length == 1) "" else "s"}"
        else if (length % 12 == 0) "${length / 12} year${if (length / 12 == 1) "" else "s"}"
        else "$length month${if (length == 1) "" else "s"}"
}
