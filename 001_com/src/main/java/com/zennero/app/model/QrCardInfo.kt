/*
 * Holds restaurant, branch and table labels with a QR grid of boolean cells.
 */
package com.zennero.app.model

data class QrCardInfo(
    val restaurantName: String,
    val restaurantNameAr: String,
    val branchName: String,
    val tableLabel: String,
    val qr: Array<BooleanArray>
)
