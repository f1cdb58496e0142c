package com.zennero.app.model

/**
 * nameAr and branchId default to empty strings, and subCategories to an empty list.
 */
data class Category(
    val id: String,
    val name: String,
    val iconName: String,  // Icon name as String
    val colorHex: Long,    // Color as Long
    val nameAr: String = "",
    val branchId: String = "",
    val subCategories: List<String> = emptyList()
)
