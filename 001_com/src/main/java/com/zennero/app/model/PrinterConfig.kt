package com.zennero.app.model

/**
 * With an empty assignedCategories list, kotPrinterWants never selects this printer, whatever the
 * line's category.
 */
data class PrinterConfig(
    val id: String,
    val name: String,
    val connectionType: String,
    val address: String,
    val assignedStation: String,
    // Category names and sub-category paths this printer produces KOTs for.
    val assignedCategories: List<String> = emptyList(),
    val isMainCashPrinter: Boolean = false,
    val isOnline: Boolean = true,
    val paperWidth: String = "58mm",
    val printMode: String = "Graphics",
    val pictureStyle: String = "Bands"
) {
    // Raster width in dots; the same fixed value is used for every printer.
    val dotsWidth: Int
        get() = 576
}
