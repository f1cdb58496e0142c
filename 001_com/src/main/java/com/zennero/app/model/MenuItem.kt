package com.zennero.app.model

data class MenuItem(
    val id: String,
    val name: String,
    val categoryId: String,
    val price: Double,
    val isVeg: Boolean = false,
    val isChefSpecial: Boolean = false,
    val description: String = "",
    val imageCategory: String = "default",
    /** Arabic name for this item. Blank when there is none. */
    val nameAr: String = "",
    /** Per-size prices; a size is offered only when its price is > 0. */
    val priceSmall: Double = 0.0,
    val priceMedium: Double = 0.0,
    val priceLarge: Double = 0.0,
    /** Whether stock is counted for this item. Off by default. */
    val trackStock: Boolean = false,
    /** Units on hand. Only meaningful when [trackStock] is on. */
    val stock: Int = 0,
    /** Low-stock threshold used by [isLowStock]. Default 5. */
    val lowStockAt: Int = 5,
    /** Optional sub-category inside the category. Empty = ungrouped. */
    val subCategory: String = "",
    /** Whether staff asked to be told when this item is back in stock. */
    val notifyWhenAvailable: Boolean = false,
) {
    /** In stock: untracked items always are. */
    val isAvailable: Boolean get() = !trackStock || stock > 0

    /** True when stock is tracked and at or below [lowStockAt]. */
    val isLowStock: Boolean get() = trackStock && stock <= lowStockAt

    /** The sizes with a price above zero. Empty for single-price items. */
    val sizeOptions: List<Pair<String, Double>>
        get() = listOf("Small" to priceSmall, "Medium" to priceMedium, "Large" to priceLarge)
            .filter { it.second > 0 }

    /**
     * Cart/order line item for a selected size, priced at [sizePrice].
     *
     * The id gets a [SIZE_SEPARATOR] suffix with the size so each size is its
     * own order line; the per-size prices are cleared on the copy.
     */
    fun forSize(size: String, sizePrice: Double): MenuItem =
        copy(
            id = "$id$SIZE_SEPARATOR$size",
            name = "$name ($size)",
            price = sizePrice,
            // Arabic name carries the size suffix too, using the Arabic label
            // for Small/Medium/Large; any other size keeps its raw name.
            nameAr = if (nameAr.isBlank()) "" else "$nameAr (${sizeArLabels[size] ?: size})",
            priceSmall = 0.0, priceMedium = 0.0, priceLarge = 0.0,
        )

    companion object {
        // Base ids must not contain this separator, or [resolve] would cut the id too early and
        // miss the item.
        const val SIZE_SEPARATOR = "::"

        private val sizeArLabels = mapOf(
            "Small" to "\u0635\u063a\u064a\u0631",
            "Medium" to "\u0648\u0633\u0637",
            "Large" to "\u0643\u0628\u064a\u0631",
        )

        /** Find the [MenuItem] in [menu] whose id matches [id] with any size
         *  suffix stripped. When the suffix is present, returns the
         *  size-specific view via [forSize], or null if the item has no
         *  such size. */
        fun resolve(menu: List<MenuItem>, id: String): MenuItem? {
            // With no separator, substringBefore returns the whole id, so plain ids are looked up
            // unchanged.
            val baseId = id.substringBefore(SIZE_SEPARATOR)
            val base = menu.firstOrNull { it.id == baseId } ?: return null
            if (!id.contains(SIZE_SEPARATOR)) return base
            // Everything after the first separator is taken as the size, e.g. "p1::Large" gives
            // "Large".
            val size = id.substringAfter(SIZE_SEPARATOR)
            // The size must still be priced above zero. If its price was cleared after the line
            // was created, this returns null. For example, priceLarge 12.0 resolves "p1::Large" to
            // a line priced 12.0, named "Name (Large)".
            val (_, sizePrice) = base.sizeOptions.find { it.first == size } ?: return null
            return base.forSize(size, sizePrice)
        }
    }
}
