package com.zennero.app.model

/** Canonical menu-tree path for a sub-category within its category. */
fun subCategoryKey(category: String, sub: String): String = "$category › ${sub.trim()}"

/**
 * Does this KOT printer want a line in the named category/sub-category?
 *
 *  - With no category the line is never wanted.
 *  - If the sub-category is not blank and some printer in `all` is assigned
 *    exactly that sub-category path, the printer wants the line only when it
 *    is assigned that path too.
 *  - Otherwise the printer wants the line when it is assigned the whole
 *    category.
 */
fun kotPrinterWants(
    printer: PrinterConfig,
    all: List<PrinterConfig>,
    categoryName: String?,
    sub: String
): Boolean {
    val scope = printer.assignedCategories
    if (categoryName == null) return false
    if (sub.isNotBlank()) {
        // Sub is trimmed so padded names still match the stored path; categoryName is used as
        // given.
        val key = subCategoryKey(categoryName, sub)
        // Some printer is scoped at this exact sub-category: route by match
        if (all.any { key in it.assignedCategories }) return key in scope
    }
    // Example: A assigned "Drinks", B assigned "Drinks › Hot". A Hot line goes only to B, because
    // B claims that path. A Cold line goes only to A, since no printer claims "Drinks › Cold".
    return categoryName in scope
}

/**
 * Sub-categories per category by name — the categories' own master lists
 * merged with whatever the items carry — preserving the category order passed
 * in. Categories with none are left out of the map entirely.
 */
fun subCategoriesByCategory(
    items: List<com.zennero.app.model.MenuItem>,
    categories: List<com.zennero.app.model.Category>
): Map<String, List<String>> = categories.associate { cat ->
    cat.name to (cat.subCategories +
        items.filter { it.categoryId == cat.id && it.subCategory.isNotBlank() }
            .map { it.subCategory.trim() })
        .distinct().sorted()
}.filterValues { it.isNotEmpty() }
