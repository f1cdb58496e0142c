/*
 * Records menu-item edits as sparse overrides. diff compares an edited item with its base field by
 * field and keeps only the changed values, applyTo lays those values back over an item, and
 * isEmpty reports whether anything was kept. A null field always means "keep the base value".
 */
package com.zennero.app.data

import com.zennero.app.model.MenuItem

/**
 * Per-item edits. [diff] keeps only the fields that differ from the base item;
 * [applyTo] overlays the set fields on an item.
 */
data class ItemOverride(
    val name: String? = null,
    val nameAr: String? = null,
    val price: Double? = null,
    val priceSmall: Double? = null,
    val priceMedium: Double? = null,
    val priceLarge: Double? = null,
    val categoryId: String? = null,
    val isVeg: Boolean? = null,
    val isChefSpecial: Boolean? = null,
    val description: String? = null,
    val subCategory: String? = null
) {
    /**
     * True only when every field is null, as happens when diff is given two items equal in all
     * eleven compared fields.
     */
    val isEmpty: Boolean get() = name == null && nameAr == null && price == null &&
            priceSmall == null && priceMedium == null && priceLarge == null &&
            categoryId == null && isVeg == null && isChefSpecial == null &&
            description == null && subCategory == null

    /**
     * Each set field wins and each null field falls back to the item's own value, so an override
     * can never clear a field to null. Example: an override holding only price = 6.0, applied to
     * an item priced 5.0, yields a copy priced 6.0 with everything else unchanged.
     */
    fun applyTo(item: MenuItem) = item.copy(
        name = name ?: item.name,
        nameAr = nameAr ?: item.nameAr,
        price = price ?: item.price,
        priceSmall = priceSmall ?: item.priceSmall,
        priceMedium = priceMedium ?: item.priceMedium,
        priceLarge = priceLarge ?: item.priceLarge,
        categoryId = categoryId ?: item.categoryId,
        isVeg = isVeg ?: item.isVeg,
        isChefSpecial = isChefSpecial ?: item.isChefSpecial,
        description = description ?: item.description,
        subCategory = subCategory ?: item.subCategory
    )

    companion object {
        // A field edited back to its base value becomes null, so reverting every edit yields an
        // empty override.
        fun diff(base: MenuItem, edited: MenuItem) = ItemOverride(
            name = edited.name.takeIf { it != base.name },
            nameAr = edited.nameAr.takeIf { it != base.nameAr },
            price = edited.price.takeIf { it != base.price },
            priceSmall = edited.priceSmall.takeIf { it != base.priceSmall },
            priceMedium = edited.priceMedium.takeIf { it != base.priceMedium },
            priceLarge = edited.priceLarge.takeIf { it != base.priceLarge },
            categoryId = edited.categoryId.takeIf { it != base.categoryId },
            isVeg = edited.isVeg.takeIf { it != base.isVeg },
            isChefSpecial = edited.isChefSpecial.takeIf { it != base.isChefSpecial },
            description = edited.description.takeIf { it != base.description },
            subCategory = edited.subCategory.takeIf { it != base.subCategory }
        )
    }
}
