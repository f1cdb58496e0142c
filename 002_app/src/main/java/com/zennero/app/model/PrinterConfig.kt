package com.zennero.app.model

// ═══════════════════════════════════════════════════════════════════════════
// PRINTER CONFIG
// ═══════════════════════════════════════════════════════════════════════════

data class PrinterConfig(
    val id: String,
    val name: String,
    val connectionType: String,
    val address: String,
    val assignedStation: String,
    val assignedCategories: List<String> = emptyList(), // category names or sub-category keys this printer serves
    val isMainCashPrinter: Boolean = false,
    val isOnline: Boolean = true,
    val paperWidth: String = "58mm",
    val printMode: String = "Graphics",
    val pictureStyle: String = "Bands",
    /* Waiters whose phone orders this printer receives (matched case-insensitively). Empty = declares nothing. */
    val phoneWaiters: List<String> = emptyList(),
    /* This PC's own address on the printer's network (Set Helper IP, Windows); blank = none. */
    val helperAddress: String = "",
) {
    /* Print-bitmap width in dots, the same for every paper width. */
    val dotsWidth: Int get() = 576
}
