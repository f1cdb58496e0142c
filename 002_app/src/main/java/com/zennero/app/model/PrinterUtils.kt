/*
 * Decides, printer by printer, whether a kitchen line or a phone-order copy prints on this
 * terminal. It also lists the sub-category names for each category. Both routing checks take the
 * full printer list along with the printer being tested. This is because one printer's assignments
 * can narrow what every other printer receives. subCategoryKey builds the strings that
 * kotPrinterWants looks for in assignedCategories.
 */
package com.zennero.app.model

/* ═══════════════════════════════════════════════════════════════════════════
   Pure routing helpers: given the printer list built on this terminal,
   decide which printers a kitchen print / phone-order print reaches.
   ═══════════════════════════════════════════════════════════════════════════ */

/** Sub-category routing key, unique across categories: "Main › sub". */
fun subCategoryKey(category: String, sub: String): String = "$category › ${sub.trim()}"

/**
 * Kitchen fan-out for a category line. Whole-category assignments keep
 * working; only when some printer is assigned this line's sub-category key
 * does sub-specific routing engage (otherwise the line follows the
 * category route).
 */
fun kotPrinterWants(
    printer: PrinterConfig,
    all: List<PrinterConfig>,
    categoryName: String?,
    sub: String,
): Boolean {
    if (categoryName == null) return false
    if (sub.isNotBlank()) {
        val key = subCategoryKey(categoryName, sub)
        // Example: once any printer holds "Drinks › Hot", a printer assigned only "Drinks" stops
        // getting Hot lines.
        if (all.any { key in it.assignedCategories }) {
            return key in printer.assignedCategories
        }
    }
    // Blank subs, and subs no printer claims, match on the whole category name.
    return categoryName in printer.assignedCategories
}

/**
 * Phone-order kitchen copies. If some printer lists the order's waiter
 * (case-insensitive), route ONLY to printers that list that waiter.
 * Otherwise printers with no waiter list print, and printers with a list
 * print only when no printer without a list exists.
 */
fun phoneWaiterWants(
    printer: PrinterConfig,
    all: List<PrinterConfig>,
    servedBy: String,
): Boolean {
    if (all.size <= 1) return true /* single-printer terminal: always prints */
    val who = servedBy.trim()
    // A blank waiter skips waiter matching.
    if (who.isNotEmpty() && all.any { p -> p.phoneWaiters.any { it.equals(who, true) } }) {
        return printer.phoneWaiters.any { it.equals(who, true) }
    }
    // Example: A lists ["Ann"] and B lists nothing, and the order is from Bob. Then A is false and
    // B is true.
    if (printer.phoneWaiters.isNotEmpty() && all.any { p -> p.phoneWaiters.isEmpty() }) {
        return false
    }
    return true
}

/** Category name → its sub-categories (declared plus those seen on items),
 * distinct and sorted ascending; categories without any are left out. */
fun subCategoriesByCategory(
    items: List<MenuItem>,
    categories: List<Category>,
): Map<String, List<String>> =
    categories.associate { c ->
        val observed = items.filter { it.categoryId == c.id && it.subCategory.isNotBlank() }
            .map { it.subCategory.trim() }
        // Merging both sources and then taking distinct lists a name found in both only once.
        c.name to (c.subCategories + observed).distinct().sorted()
    }.filterValues { it.isNotEmpty() }
