/*
 * Describes a delivery man with a fee and an optional branch id.
 */
package com.zennero.app.data

data class DeliveryMan(val id: String, val name: String, val phone: String, val fee: Double = 0.0, val branchId: String = "")
